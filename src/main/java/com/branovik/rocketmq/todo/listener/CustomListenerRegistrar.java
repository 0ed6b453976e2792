package com.branovik.rocketmq.todo.listener;

import com.branovik.base.feign.PortalFeignService;
import com.branovik.rocketmq.config.RocketMqConfig;
import com.branovik.rocketmq.todo.service.TodoMessageHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CustomListenerRegistrar implements JmsListenerRegistrar {
    public static final String GROUP_ID = "todo_group";
    public static final Logger logger = LoggerFactory.getLogger(CustomListenerRegistrar.class);

    /**
     * Keyed by topic. An entry is added only after its consumer has started, and it is removed
     * right after shutdown.
     */
    protected static final Map<String, MQPushConsumer> consumerContainers = new HashMap<>();

    @Resource
    TodoMessageHandler todoMessageHandler;
    @Resource
    RocketMqConfig rocketMqConfig;
    @Resource
    PortalFeignService portalFeignService;
    @Value("${eip.topic.send_todo:q_from_bpm_todo}")
    String sendTaskTopic;
    @Value("${spring.rocketmq.namesrvAddr:todo_queue}")
    private String todoNamesrvAddr;

    @Override
    public void registerListener(String topic) throws MQClientException {
        // Registering a topic that is already registered does nothing, so repeated syncs never
        // start a second consumer.
        if (consumerContainers.containsKey(topic)) {
            return;
        }
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("TodoGroup_" + topic);
        consumer.subscribe(topic, "*");
        consumer.setNamesrvAddr(todoNamesrvAddr);
        // In clustering mode, instances sharing the group split the messages, so each message is
        // handled by one instance.
        consumer.setMessageModel(MessageModel.CLUSTERING);
        consumer.registerMessageListener(new MessageListenerConcurrently() {

            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                    ConsumeConcurrentlyContext context) {
                for (MessageExt message : msgs) {
                    try {
                        // This is null when the producer sent no key.
                        String topicKey = message.getProperty("topicKey");
                        todoMessageHandler.process(topicKey, new String(message.getBody()), topic,
                                message.getBornTimestamp());
                    } catch (Exception e) {
                        // The failure is only logged. The batch below is still acknowledged, so
                        // the failed message is not redelivered.
                        logger.error("消费消息失败=>{}", e);
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        consumer.start();
        // The entry is stored only after start() succeeds. If start throws, no entry is stored and
        // a later sync tries the topic again.
        consumerContainers.put(topic, consumer);
    }

    @Override
    public void initialRegisterAllListener() {
        // keySet() is a live view of the map. Both diffs are collected into separate sets before
        // any register or destroy call changes the map.
        Set<String> oldTopics = consumerContainers.keySet();
        Set<String> newTopics = portalFeignService.getTodoTopicKeys();
        // 追加流程任务的Topic
        newTopics.add(sendTaskTopic);
        if (oldTopics.size() == 0 && newTopics.size() == 0) {
            return;
        }

        Set<String> toRemoves = new HashSet<>();
        Set<String> toAdds = new HashSet<>();

        // Example: old {a, b} and new {b, c, task} give toRemoves {a} and toAdds {c, task}.
        oldTopics.forEach(topic -> {
            if (!newTopics.contains(topic)) {
                toRemoves.add(topic);
            }
        });

        newTopics.forEach(topic -> {
            if (!oldTopics.contains(topic)) {
                toAdds.add(topic);
            }
        });

        // A topic that fails to register is logged and skipped, and the remaining topics are still
        // registered.
        toAdds.forEach(topic -> {
            try {
                registerListener(topic);
            } catch (MQClientException e) {
                logger.error(String.format("注册消费者【%s】失败：%s", topic, e.getMessage()));
            }
        });
        toRemoves.forEach(topic -> destoryListener(topic));
    }

    @Override
    public void destoryListener(String topic) {
        if (!consumerContainers.containsKey(topic)) {
            return;
        }

        MQPushConsumer container = consumerContainers.get(topic);
        // Shutdown comes before removal, so a consumer never leaves the map while it is still
        // running.
        container.shutdown();
        consumerContainers.remove(topic);
    }

    @PreDestroy
    public void destroyAllListener() {
        // The keys are copied first because destoryListener removes entries from the map during
        // iteration.
        new HashSet<>(consumerContainers.keySet()).forEach(this::destoryListener);
    }
}
