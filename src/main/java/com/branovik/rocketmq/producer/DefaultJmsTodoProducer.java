package com.branovik.rocketmq.producer;

import com.branovik.base.context.BaseContext;
import com.branovik.base.jms.JmsMessage;
import com.branovik.base.jms.JmsTodoProducer;
import com.branovik.base.jms.Notice;
import com.branovik.base.util.BeanUtils;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = "todo.enabled", havingValue = "true",matchIfMissing = false)
public class DefaultJmsTodoProducer implements JmsTodoProducer {
    private static final Log logger = LogFactory.getLog(DefaultJmsTodoProducer.class);

    @Resource
    BaseContext baseContext;
    @Resource
    private DefaultMQProducer todoMQProducer;

    /**
     * 发送到指定topic
     *
     * @param object 对象
     * @param topicName Topic名称
     */
    @Override
    public void sendToTodoTopic(Object object, String topicName) {
        // Failures are only logged, and nothing is thrown to the caller.
        try {
            Message sendMsg = null;
            if (object instanceof Notice) {
                Notice notice = (Notice) object;
                // This changes the caller's object, so the tenant id stays set on it after the
                // send.
                notice.setTenantId(baseContext.getCurrentTenantId());
                sendMsg = new Message(topicName,"*", BeanUtils.ObjectToString(notice).getBytes());
            } else if (object instanceof JmsMessage) {
                JmsMessage jmsMessage = (JmsMessage) object;
                jmsMessage.setTenantId(baseContext.getCurrentTenantId());
                sendMsg = new Message(topicName, "*",BeanUtils.ObjectToString(jmsMessage).getBytes());
            } else {
                sendMsg = new Message(topicName,"*", BeanUtils.ObjectToString(object).getBytes());
            }

            logger.debug("[JMS]:rocketmq sendMessage start,body:" + new String(sendMsg.getBody()));
            todoMQProducer.send(sendMsg);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("[JMS]:rocketmq sendMessage error:" + e.getMessage());
        }
    }
}
