/*
 * Listens on sysExternalInterfaceQueue and passes each message body, as a string, to
 * JmsConsumerService.handlerUrlMessage. It is registered only when jms.enable and jms.portal both
 * equal true. startConsumer builds, subscribes and starts the push consumer after injection, and
 * shutdownConsumer stops it when the context closes.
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
public class JmsUrlConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // A fixed group of its own, whose progress is tracked separately from the other
        // listeners'.
        consumer = new DefaultMQPushConsumer("rocketmqSysUrlGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // Clustering means one instance of the group handles each message.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // "*" subscribes to every tag on the topic.
            consumer.subscribe("sysExternalInterfaceQueue", "*");
            // Messages may be handled on several threads at once, so handlerUrlMessage can be
            // entered concurrently.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // Decoded with the platform default charset; a handler exception exits the
                        // loop before success is returned.
                        jmsConsumerService.handlerUrlMessage(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // The error is wrapped with its cause, and bean creation fails.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the consumer assigned in startConsumer.
        consumer.shutdown();
    }
}
