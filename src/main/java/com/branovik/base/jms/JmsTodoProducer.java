package com.branovik.base.jms;

/**
 * todo模块消息生产者
 */
public interface JmsTodoProducer {

    void sendToTodoTopic(Object object, String topicName);
}
