/*
 * Listens on a configurable topic and passes each message body, as a string, to
 * JmsConsumerService.handlerJmsMessage. It is registered only when jms.enable and jms.portal both
 * equal true. startConsumer builds and starts the push consumer after injection, and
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(prefix = "jms", name = {"enable", "portal"}, havingValue = "true")
public class JmsMessageConsumer {

    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;

    // The topic is read from jms.topic.name, which defaults to eipTopic when unset.
    @Value("${jms.topic.name:eipTopic}")
    private String topicName;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // Unlike the other listeners, this one takes its group from RocketMqConfig, which is the
        // same value the shared producer uses as its producer group.
        consumer = new DefaultMQPushConsumer(config.getGroupName());
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // Clustering gives each message to only one instance of this group.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // Subscribes to every tag on the chosen topic.
            consumer.subscribe(topicName, "*");
            // The concurrent listener may call handlerJmsMessage from several threads at once.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // Decoded with the platform default charset; a throw stops the loop before
                        // success is reported.
                        jmsConsumerService.handlerJmsMessage(new String(msg.getBody()));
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
        // Stops the consumer created in startConsumer.
        consumer.shutdown();
    }
}
