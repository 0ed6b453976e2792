/*
 * Consumes "delay-topic" and forwards each message once a configured delay has passed since the
 * message was born. The destination is the topic named inside the message's "topicKey" property,
 * which must look like retry-<number>-<topic>. The normalized key and body are resent through
 * JmsProducer's keyed sendToTopic. Waiting is done by sleeping on the consumer thread. Messages
 * whose key is missing or malformed are logged and dropped. A failed forward asks the broker to
 * redeliver the batch.
 */
package com.branovik.rocketmq.todo.listener;

import com.branovik.base.jms.JmsProducer;
import com.branovik.rocketmq.config.RocketMqConfig;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DelayMessageListener {
    protected static final Logger logger = LoggerFactory.getLogger(DelayMessageListener.class);

    /**
     * Because of the anchors, the whole key must match. Group 1 is the digits and group 2 is the
     * rest, dashes included. For example, "retry-3-q_a-b" gives 3 and "q_a-b".
     */
    public static final Pattern RETRY_REGEX = Pattern.compile("^retry-(\\d+)-(.*)$");
    public static final String RETRY_TOPIC_NAME = "delay-topic";

    @Resource
    JmsProducer jmsProducer;
    @Resource
    RocketMqConfig config;
    /**
     * The delay is in seconds and defaults to 10.
     */
    @Value("${todo.mq.delay-seconds:10}")
    Integer delay;

    private DefaultMQPushConsumer consumer;

    @PostConstruct
    public void startConsumer() throws MQClientException {
        consumer = new DefaultMQPushConsumer("rocketmqBpmTodoRetryGroup");
        // This uses the address from RocketMqConfig, not the spring.rocketmq property used by
        // CustomListenerRegistrar.
        consumer.setNamesrvAddr(config.getNamesrvAddr());
        consumer.subscribe(RETRY_TOPIC_NAME, "*");
        consumer.registerMessageListener(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                for (MessageExt message : msgs) {
                    long timestamp = message.getBornTimestamp();
                    int delayMillis = delay * 1000;
                    // The loop re-checks the clock, so a wake-up before the deadline sleeps again
                    // for the rest of the wait. For example, a message born at T, seen at T+4000
                    // with a 10000 ms delay, sleeps 6000 ms.
                    while (System.currentTimeMillis() < (timestamp + delayMillis)) {
                        try {
                            long waitMillis = Math.max(0, (timestamp + delayMillis) - System.currentTimeMillis());
                            logger.info("时间间隔为:" + waitMillis);
                            // Sleeping blocks this consumer thread. Later messages in the batch
                            // wait behind it, but they are often already due once it wakes.
                            Thread.sleep(waitMillis);
                        } catch (InterruptedException e) {
                            // An interrupt is swallowed, and the loop goes back to waiting.
                            e.printStackTrace();
                        }
                    }
                    // new String never returns null, so this branch runs for every message.
                    Optional<String> body = Optional.ofNullable(new String(message.getBody()));
                    if (body.isPresent()) {
                        String data = body.get();

                        Optional<String> keyVal = Optional.ofNullable(message.getProperty("topicKey"));
                        if (!keyVal.isPresent()) {
                            logger.error("延时消息队列中的消息key为空，延时到期后无法通过key决定消息的投递topic，消息内容：{}", data);
                            // Skipping a message drops it for good, because the batch is still
                            // acknowledged at the end.
                            continue;
                        }

                        String key = keyVal.get();
                        TopicAndRetryKey topicAndRetryKey = structureRetryKey(key);
                        if (topicAndRetryKey == null) {
                            logger.error("延时消息队列中的消息key不符合retry-{retryTime}-{topicName}的格式，消息内容：{}", data);
                            continue;
                        }
                        try {
                            // The normalized retry key goes with the message, so the receiver can
                            // read the retry count from "topicKey".
                            jmsProducer.sendToTopic(topicAndRetryKey.getRetryKey(), data, topicAndRetryKey.getTopic());
                        } catch (Exception e) {
                            // A failed forward is not acknowledged, so the broker delivers the
                            // message again later.
                            e.printStackTrace();
                            // Returning here also skips the rest of the batch. Messages already
                            // forwarded earlier in the batch are delivered again and sent a second
                            // time.
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        consumer.start();
    }

    @PreDestroy
    public void shutdownConsumer() {
        consumer.shutdown();
    }

    /**
     * Returns null when the key does not match. The count is parsed and reformatted, so
     * "retry-007-orders" becomes "retry-7-orders". A digit run too large for an int makes parseInt
     * throw, and that exception leaves consumeMessage.
     */
    private TopicAndRetryKey structureRetryKey(String key) {
        Matcher regexMatcher = RETRY_REGEX.matcher(key);
        if (regexMatcher.find()) {
            String timeStr = regexMatcher.group(1);
            String topicName = regexMatcher.group(2);
            int retryTime = Integer.parseInt(timeStr);
            String retryKey = String.format("retry-%s-%s", retryTime, topicName);
            return new TopicAndRetryKey(topicName, retryKey);
        }
        return null;
    }

    /**
     * Pairs the destination topic with the key to resend, as returned by structureRetryKey.
     */
    class TopicAndRetryKey {
        private String topic;
        private String retryKey;

        public TopicAndRetryKey(String topic, String retryKey) {
            this.topic = topic;
            this.retryKey = retryKey;
        }

        public String getTopic() {
            return topic;
        }

        public String getRetryKey() {
            return retryKey;
        }
    }
}
