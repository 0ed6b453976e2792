/*
 * Listens on the bpmRemoveExtendClass topic and passes each message body, as a string, to
 * JmsConsumerService.handlerRemoveExtendClass. It is registered only when jms.enable and
 * jms.bpmRuntime both equal true. startConsumer builds and starts the push consumer after
 * injection, and shutdownConsumer stops it when the context closes.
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
 * 移除扩展加载包下已存在重复的类加载包
 */
@Service
@ConditionalOnProperty(prefix = "jms", name = {"enable", "bpmRuntime"}, havingValue = "true")
public class JmsRemoveExtendClassConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // A dedicated group, tracked separately from the other listeners on the broker.
        consumer = new DefaultMQPushConsumer("rocketmqRemoveExtendClassGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // Clustering delivers each message to just one instance in the group.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // Every tag on the topic is accepted.
            consumer.subscribe("bpmRemoveExtendClass", "*");
            // Batches can be processed on several threads, so handlerRemoveExtendClass may run in
            // parallel.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // Decoded with the platform default charset; a handler exception leaves
                        // the loop before success is returned.
                        jmsConsumerService.handlerRemoveExtendClass(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // Rethrown with the original as its cause, so bean creation fails.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the consumer that startConsumer created.
        consumer.shutdown();
    }
}
