package com.branovik.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.branovik.base.context.BaseContext;
import com.branovik.base.feign.PortalFeignService;
import com.branovik.base.jms.JmsConsumerService;
import com.branovik.base.jms.JmsMessage;
import com.branovik.base.jms.JmsProducer;
import com.branovik.base.jms.JmsTodoProducer;
import com.branovik.base.jms.Notice;
import com.branovik.rocketmq.todo.listener.JmsListenerRegistrar;
import com.branovik.rocketmq.todo.service.TodoMessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The module's jobs against the real name server and broker, with every part switched on as a
 * service of the back end would.
 */
@SpringBootTest(classes = RocketMqModuleTest.IncludingService.class, properties = {"jms.enable=true",
        "jms.portal=true", "jms.bpmRuntime=true", "todo.enabled=true", "todo.pushType=mq", "todo.mq.delay-seconds=1",
        "spring.rocketmq.groupName=moduleTestGroup"})
class RocketMqModuleTest {

    // datasource is the top of the consuming thread's datasource stack during the call;
    // datasources is that thread's stack object itself, so a test can later see whether it was
    // emptied.
    record Call(String handler, String body, String datasource, Deque<String> datasources) {
    }

    record Todo(String topicKey, String data, String topic, long bornTimestamp) {
    }

    // Copy-on-write lists, so consumer threads can add entries while a test iterates without a
    // ConcurrentModificationException.
    static final List<Call> calls = new CopyOnWriteArrayList<>();
    static final List<Todo> todos = new CopyOnWriteArrayList<>();
    // A concurrent set, because the test thread changes it while the registrar may be reading it.
    static final Set<String> portalKeys = ConcurrentHashMap.newKeySet();

    /**
     * What the including service hands in; each only records what it receives. Not a
     * configuration, so that the example's scan does not find it.
     */
    @ComponentScan("com.branovik.rocketmq")
    static class IncludingService {

        @Bean
        JmsConsumerService jmsConsumerService() throws Exception {
            // DynamicDataSourceContextHolder exposes only peek, so reflection fetches its
            // thread-local stack to check that the consumer pops what it pushed.
            Field holder = DynamicDataSourceContextHolder.class.getDeclaredField("LOOKUP_KEY_HOLDER");
            holder.setAccessible(true);
            @SuppressWarnings("unchecked")
            ThreadLocal<Deque<String>> datasources = (ThreadLocal<Deque<String>>) holder.get(null);
            // datasources.get() runs on the consumer thread, so it captures that thread's stack
            // and not the test thread's.
            return NamedJmsConsumerService.of((handler, message) -> calls
                    .add(new Call(handler, message, DynamicDataSourceContextHolder.peek(), datasources.get())));
        }

        @Bean
        TodoMessageHandler todoMessageHandler() {
            return (topicKey, data, topic, bornTimestamp) -> todos.add(new Todo(topicKey, data, topic, bornTimestamp));
        }

        @Bean
        BaseContext baseContext() {
            return () -> "tenant-1";
        }

        @Bean
        PortalFeignService portalFeignService() {
            // Returns a new copy at each call, so the set the registrar received does not change
            // when a test edits portalKeys.
            return () -> new HashSet<>(portalKeys);
        }
    }

    // A JmsMessage with a public field, so its JSON body carries both the text and the stamped
    // tenantId.
    static class TextMessage extends JmsMessage {
        public final String text;

        TextMessage(String text) {
            this.text = text;
        }
    }

    @Resource
    JmsProducer jmsProducer;
    @Resource
    JmsTodoProducer jmsTodoProducer;
    @Resource
    JmsListenerRegistrar registrar;
    @Resource
    DefaultMQProducer defaultMQProducer;

    @DynamicPropertySource
    static void nameServer(DynamicPropertyRegistry registry) throws Exception {
        portalKeys.add("todo_a");
        List<String> topics = new ArrayList<>(EmbeddedRocketMq.MODULE_TOPICS);
        Collections.addAll(topics, "todo_a", "todo_b");
        String namesrvAddr = EmbeddedRocketMq.start(topics);
        registry.add("spring.rocketmq.namesrvAddr", () -> namesrvAddr);
    }

    @Test
    void defaultProducerSendsToTheConfiguredOrNamedTopicWithTheTenant() throws Exception {
        // Without a topic name, both the queue form and the topic form reach handlerJmsMessage, as
        // the assertions below check.
        jmsProducer.sendToQueue(new TextMessage("to-queue"));
        jmsProducer.sendToTopic(new TextMessage("to-topic"));
        // A String body is passed through unchanged with no tenant added, which the equality below
        // checks.
        jmsProducer.sendToQueue("named-queue", "sysLogQueue");
        jmsProducer.sendToTopic(new Notice(), "sysLogQueue");
        jmsProducer.sendToTopic("key-2", "keyed", "q_from_bpm_todo");

        assertTrue(awaitCall("handlerJmsMessage", "to-queue").body().contains("\"tenantId\":\"tenant-1\""));
        assertTrue(awaitCall("handlerJmsMessage", "to-topic").body().contains("\"tenantId\":\"tenant-1\""));
        assertEquals("named-queue", awaitCall("handlerSysLog", "named-queue").body());
        awaitCall("handlerSysLog", "{\"tenantId\":\"tenant-1\"}");
        assertEquals("key-2", awaitTodo("q_from_bpm_todo", "keyed").topicKey());
    }

    @Test
    void todoProducerSendsToTheNamedTopicWithTheTenant() throws Exception {
        jmsTodoProducer.sendToTodoTopic(new Notice(), "q_from_bpm_todo");

        assertNull(awaitTodo("q_from_bpm_todo", "{\"tenantId\":\"tenant-1\"}").topicKey());
    }

    @Test
    void eachTopicReachesItsHandler() throws Exception {
        // Each row pairs a topic with the handler method its consumer must call; the bodies get a
        // "table-" prefix so no other test's message matches.
        String[][] table = {{"eipTopic", "handlerJmsMessage"}, {"sysLogQueue", "handlerSysLog"},
                {"sysExternalInterfaceQueue", "handlerUrlMessage"}, {"file_preview_trans_queue", "handlerPreviewTrans"},
                {"bpmTestCase", "handlerAutoTest"}, {"bpmPublishExtendJar", "handlerPublishJar"},
                {"bpmRemoveExtendClass", "handlerRemoveExtendClass"}};
        for (String[] row : table) {
            // All messages are sent first and awaited afterwards, so slow consumers overlap
            // instead of adding up.
            jmsProducer.sendToTopic("table-" + row[0], row[0]);
        }
        for (String[] row : table) {
            assertEquals("table-" + row[0], awaitCall(row[1], "table-" + row[0]).body());
        }
    }

    @Test
    void logConsumersSwitchToTheTenantDatasourceForTheCallOnly() throws Exception {
        String[][] table = {{"externalApiLogQueue", "handlerExternalApiLog"}, {"openApiLogQueue", "handlerOpenApiLog"}};
        for (String[] row : table) {
            // A tenant, no tenant and the platform code; only tenant-7 should switch the
            // datasource.
            for (String tenantCode : new String[] {"tenant-7", null, "platform"}) {
                // The body names the topic and the tenant, e.g. "externalApiLogQueue/null" when no
                // tenantCode is set, so each send is matched to its own call.
                Message message = new Message(row[0], (row[0] + "/" + tenantCode).getBytes());
                if (tenantCode != null) {
                    message.putUserProperty("tenantCode", tenantCode);
                }
                defaultMQProducer.send(message);

                Call call = awaitCall(row[1], row[0] + "/" + tenantCode);
                // peek() during the call returns tenant-7 for that message and null for the other
                // two, where nothing was pushed.
                assertEquals("tenant-7".equals(tenantCode) ? tenantCode : null, call.datasource());
                // The stack may be popped only after the handler returns, so this keeps checking
                // the recorded stack until it is empty instead of checking once.
                await(Collections.singletonList(call), c -> c.datasources().isEmpty());
            }
        }
    }

    @Test
    void typeChangesAreBroadcast() throws Exception {
        // A broadcasting consumer starts at the newest offset, so a message sent before its first
        // rebalance is not delivered: send until one arrives.
        for (int i = 0; calls.stream().noneMatch(c -> c.handler().equals("handlerSysTypeChange")); i++) {
            // At most 30 sends, one second apart, before the test fails.
            assertTrue(i < 30, "no type change arrived");
            jmsProducer.sendToTopic("type-changed", "sysTypeChangeTopic");
            Thread.sleep(1000);
        }
        assertEquals("type-changed", awaitCall("handlerSysTypeChange", "type-changed").body());
    }

    @Test
    void todoConsumersFollowThePortalTopicKeys() throws Exception {
        // Taken before sending, so the born timestamp must fall between this value and the moment
        // of arrival.
        long before = System.currentTimeMillis();
        jmsProducer.sendToTopic("key-a", "todo-a", "todo_a");
        Todo todo = awaitTodo("todo_a", "todo-a");
        assertEquals("key-a", todo.topicKey());
        assertTrue(todo.bornTimestamp() >= before && todo.bornTimestamp() <= System.currentTimeMillis());

        portalKeys.clear();
        portalKeys.add("todo_b");
        registrar.initialRegisterAllListener();

        assertNull(EmbeddedRocketMq.broker().getConsumerManager().getConsumerGroupInfo("TodoGroup_todo_a"));
        jmsProducer.sendToTopic("key-b", "todo-b", "todo_b");
        assertEquals("key-b", awaitTodo("todo_b", "todo-b").topicKey());
    }

    @Test
    void delayedRetriesAreForwardedToTheirTopicAfterTheDelay() throws Exception {
        // A topic that takes no sends yet, so the first forward to it fails.
        TopicConfig later = new TopicConfig("todo_later", 4, 4, PermName.PERM_READ);
        // The read-only topic is pushed to the name server right away so the listener can
        // subscribe to it now.
        EmbeddedRocketMq.broker().getTopicConfigManager().updateTopicConfig(later);
        EmbeddedRocketMq.broker().registerBrokerAll(true, false, true);
        registrar.registerListener("todo_later");
        // Keys of the form retry-N-TOPIC name the topic a delayed message is forwarded to; the
        // checks below show that a null key or a non-numeric N gets no forward.
        jmsProducer.sendToTopic("retry-1-todo_later", "retry-later", "delay-topic");

        long before = System.currentTimeMillis();
        jmsProducer.sendToTopic(null, "retry-without-key", "delay-topic");
        jmsProducer.sendToTopic("retry-x-q_from_bpm_todo", "retry-bad-key", "delay-topic");
        jmsProducer.sendToTopic("retry-2-q_from_bpm_todo", "retry-good-key", "delay-topic");

        Todo todo = awaitTodo("q_from_bpm_todo", "retry-good-key");
        assertEquals("retry-2-q_from_bpm_todo", todo.topicKey());
        assertTrue(todo.bornTimestamp() >= before + 1000);
        // One more second gives the two bad keys time to arrive if they had been forwarded.
        Thread.sleep(1000);
        assertTrue(todos.stream().noneMatch(t -> t.data().equals("retry-without-key") || t.data().equals("retry-bad-key")));

        later.setPerm(PermName.PERM_READ | PermName.PERM_WRITE);
        EmbeddedRocketMq.broker().getTopicConfigManager().updateTopicConfig(later);
        EmbeddedRocketMq.broker().registerBrokerAll(true, false, true);
        assertEquals("retry-1-todo_later", awaitTodo("todo_later", "retry-later").topicKey());
    }

    // Uses contains rather than equals because object bodies are JSON wrapped around the text.
    private static Call awaitCall(String handler, String body) throws InterruptedException {
        return await(calls, c -> c.handler().equals(handler) && c.body().contains(body));
    }

    private static Todo awaitTodo(String topic, String data) throws InterruptedException {
        return await(todos, t -> t.topic().equals(topic) && t.data().contains(data));
    }

    // Polls the list every 100 ms, 300 times, so for about 30 s, and returns the first match in
    // arrival order.
    private static <T> T await(List<T> received, Predicate<T> match) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (T item : received) {
                if (match.test(item)) {
                    return item;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing matching arrived within 30 s");
    }
}
