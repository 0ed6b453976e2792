package com.branovik.base.jms;

/**
 * 消息生产者
 */
public interface JmsProducer {

    /**
     * Without a name, both sendToQueue and sendToTopic reach handlerJmsMessage.
     */
    void sendToQueue(Object object);

    void sendToTopic(Object object);

    void sendToQueue(Object object, String queueName);

    void sendToTopic(Object object, String topicName);

    /**
     * Sends with the key carried along as the message's topicKey.
     */
    void sendToTopic(String key, Object object, String topicName) throws Exception;
}
