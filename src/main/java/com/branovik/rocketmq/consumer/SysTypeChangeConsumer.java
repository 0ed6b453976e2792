/*
 * Listens on sysTypeChangeTopic and passes each message body, as a string, to
 * JmsConsumerService.handlerSysTypeChange on every running instance. It is registered whenever
 * jms.enable is unset or not false, with no portal or bpmRuntime switch. startConsumer builds and
 * starts the push consumer after injection, and shutdownConsumer stops it when the context closes.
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
@ConditionalOnProperty(value = "jms.enable", matchIfMissing=true)
public class SysTypeChangeConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // A fixed group name shared by every instance of the application.
        consumer = new DefaultMQPushConsumer("rocketmqTypeChangeGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // In broadcasting mode every instance in the group receives every message, unlike the
        // other listeners, where each message goes to one instance only.
        consumer.setMessageModel(MessageModel.BROADCASTING);
        try {
            // All tags on the topic are accepted.
            consumer.subscribe("sysTypeChangeTopic", "*");
            // The concurrent listener may call handlerSysTypeChange from several threads at once.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // The body is decoded with the platform default charset; a throw ends the
                        // batch before success is reported.
                        jmsConsumerService.handlerSysTypeChange(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // Rethrown with the cause kept, which fails bean creation.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the consumer that startConsumer assigned.
        consumer.shutdown();
    }
}
