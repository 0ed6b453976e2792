/*
 * Listens on file_preview_trans_queue and passes each message body, as a string, to
 * JmsConsumerService.handlerPreviewTrans. It is registered only when jms.enable and jms.portal
 * both equal true. startConsumer builds, subscribes and starts the push consumer after injection,
 * and shutdownConsumer stops it when the context closes.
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
public class JmsFilePreviewTransConsumer {
    @Resource
    JmsConsumerService jmsConsumerService;

    @Resource
    RocketMqConfig config;


    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {

        // A dedicated group, whose consumed position on the topic is tracked separately from the
        // other listeners'.
        consumer = new DefaultMQPushConsumer("filePreviewTransQueueGroup");
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        // Clustering hands each message to a single instance of the group, not to every node.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        try {
            // "*" subscribes to all tags on the topic.
            consumer.subscribe("file_preview_trans_queue", "*");
            // Batches may arrive on several threads at once, so handlerPreviewTrans can run
            // concurrently.
            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    for (MessageExt msg : msgs) {
                        // A handler exception leaves the loop before CONSUME_SUCCESS is returned;
                        // bytes are decoded with the platform default charset.
                        jmsConsumerService.handlerPreviewTrans(new String(msg.getBody()));
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });
            consumer.start();
        } catch (MQClientException e) {
            // Rethrown with the cause kept; the failure aborts bean creation.
            throw new MQClientException(String.format("rocketMq consumer start error %s", e.getMessage()), e);
        }
    }

    @PreDestroy
    public void shutdownConsumer() {
        // Stops the client that startConsumer assigned to the field.
        consumer.shutdown();
    }
}
