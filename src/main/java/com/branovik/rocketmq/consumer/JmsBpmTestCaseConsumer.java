/*
 * Listens on the bpmTestCase topic and passes each message body, as a string, to
 * JmsConsumerService.handlerAutoTest. It is registered only when both jms.enable and
 * jms.bpmRuntime equal true. The push consumer is built and started in startConsumer after Spring
 * injects the service and config, and is stopped in shutdownConsumer.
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
 * 流程自动化测试用例消息类
 */
@Service
@ConditionalOnProperty(prefix = "jms", name = {"enable", "bpmRuntime"}, havingValue = "true")
public class JmsBpmTestCaseConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    // Runs once after injection; the consumer is kept in a field so that shutdownConsumer stops
    // it when the context closes.
    @PostConstruct
    public void startConsumer() throws MQClientException {

        // This listener has its own fixed group, so its progress on the topic is tracked apart
        // from other groups.
        consumer = new DefaultMQPushConsumer("rocketmqBpmTestCaseGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // In clustering mode each message goes to only one running instance of this group, so
        // several nodes share the load.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // The "*" expression accepts every tag on the topic.
            consumer.subscribe("bpmTestCase", "*");
            // The concurrent listener can deliver batches on several threads at once, so
            // handlerAutoTest may be called in parallel.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // The body bytes are decoded with the platform default charset.
                        jmsConsumerService.handlerAutoTest(new String(msg.getBody()));
                    }
                    // Success is returned only when no handler call throws; an exception escapes
                    // the loop, and the whole batch is left to the client's failure handling.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // Wrapping keeps the cause, and the exception escaping @PostConstruct fails bean
            // creation.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        consumer.shutdown();
    }
}
