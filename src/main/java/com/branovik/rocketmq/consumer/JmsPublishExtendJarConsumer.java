/*
 * Listens on the bpmPublishExtendJar topic and passes each message body, as a string, to
 * JmsConsumerService.handlerPublishJar. It is registered only when jms.enable and jms.bpmRuntime
 * both equal true. startConsumer builds, subscribes and starts the push consumer after injection,
 * and shutdownConsumer stops it at context close.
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

/**
 * 发布扩展jar包消息类
 */
@Service
@ConditionalOnProperty(prefix = "jms", name = {"enable", "bpmRuntime"}, havingValue = "true")
public class JmsPublishExtendJarConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // A fixed group of its own, so consumption progress on this topic is independent of other
        // listeners.
        consumer = new DefaultMQPushConsumer("rocketmqPublishExtendJarGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // In clustering mode a published message is handled by one running instance of the group,
        // not by all nodes.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // "*" accepts all tags on the topic.
            consumer.subscribe("bpmPublishExtendJar", "*");
            // Concurrent delivery means handlerPublishJar can be entered from more than one
            // thread.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // The body is decoded with the platform default charset; an exception ends
                        // the batch before success is returned.
                        jmsConsumerService.handlerPublishJar(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // The client's error is wrapped with the cause kept, which fails bean creation.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the consumer held in the field since startConsumer.
        consumer.shutdown();
    }
}
