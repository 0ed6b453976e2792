/*
 * Listens on sysLogQueue and passes each message body, as a string, to
 * JmsConsumerService.handlerSysLog. It is registered only when jms.enable and jms.portal both
 * equal true. startConsumer builds, subscribes and starts the push consumer once dependencies are
 * injected, and shutdownConsumer stops it when the context closes.
 */
package com.branovik.rocketmq.consumer;

import com.branovik.base.jms.JmsConsumerService;
import com.branovik.rocketmq.config.RocketMqConfig;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(prefix = "jms", name = {"enable", "portal"}, havingValue = "true")
public class JmsSysLogConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // The listener's own fixed group, so its position on the queue topic is tracked on its
        // own.
        consumer = new DefaultMQPushConsumer("rocketmqSysLogGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // Clustering gives each log message to a single instance of the group.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // "*" takes all tags.
            consumer.subscribe("sysLogQueue", "*");
            // The concurrent listener may invoke handlerSysLog from several threads at the same
            // time.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // Bytes are decoded with the platform default charset; any throw stops the
                        // batch before success.
                        jmsConsumerService.handlerSysLog(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // The cause is kept, and the exception fails bean creation.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the consumer stored by startConsumer.
        consumer.shutdown();
    }
}
