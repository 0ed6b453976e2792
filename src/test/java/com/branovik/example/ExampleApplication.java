package com.branovik.example;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.branovik.base.context.BaseContext;
import com.branovik.base.jms.JmsConsumerService;
import com.branovik.base.jms.JmsProducer;
import com.branovik.base.jms.JmsTodoProducer;
import com.branovik.rocketmq.EmbeddedRocketMq;
import com.branovik.rocketmq.NamedJmsConsumerService;
import com.branovik.rocketmq.todo.listener.JmsListenerRegistrar;
import com.branovik.rocketmq.todo.service.TodoMessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Plays a service of the back end that includes the module, on the in-process name server and
 * broker, with the portal stand-in (stubs/PortalStub.java) running; see the README.
 */
@SpringBootApplication(scanBasePackages = "com.branovik")
@EnableFeignClients(basePackages = "com.branovik")
public class ExampleApplication {

    /**
     * The first word picks the command; BODY is the rest of the line and may hold spaces.
     */
    static final String USAGE = "usage: send TOPIC BODY | key KEY TOPIC BODY | todo TOPIC BODY | resync";

    @Bean
    JmsConsumerService jmsConsumerService() {
        // Prints the handler's name, the body and the datasource key on top of the consuming
        // thread's stack, which is null when nothing was pushed.
        return NamedJmsConsumerService.of((handler, message) -> System.out.println(
                handler + " " + message + " datasource=" + DynamicDataSourceContextHolder.peek()));
    }

    @Bean
    TodoMessageHandler todoMessageHandler() {
        return (topicKey, data, topic, bornTimestamp) -> System.out.println(
                "todo topic=" + topic + " topicKey=" + topicKey + " " + data);
    }

    @Bean
    BaseContext baseContext() {
        // Tenant id the module reads when it stamps outgoing messages.
        return () -> "example-tenant";
    }

    public static void main(String[] args) {
        // The consumers' threads would keep the JVM alive, so the example ends with an exit.
        try {
            run(args);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // Copied into a new list because MODULE_TOPICS comes from Arrays.asList and cannot grow.
        List<String> topics = new ArrayList<>(EmbeddedRocketMq.MODULE_TOPICS);
        Files.readAllLines(Path.of("stubs/todo-topic-keys.txt")).stream().map(String::trim)
                .filter(key -> !key.isEmpty()).forEach(topics::add);
        String namesrvAddr = EmbeddedRocketMq.start(topics);
        // The broker's address is only known now, so it is passed in as a property;
        // spring.config.name makes Boot read example.properties or example.yml instead of
        // application.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.config.name=example", "spring.rocketmq.namesrvAddr=" + namesrvAddr).run(args);
        JmsProducer producer = context.getBean(JmsProducer.class);
        JmsTodoProducer todoProducer = context.getBean(JmsTodoProducer.class);
        JmsListenerRegistrar registrar = context.getBean(JmsListenerRegistrar.class);
        System.out.println("ready; " + USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] send = line.trim().split(" ", 3);
            String[] key = line.trim().split(" ", 4);
            // The length check sends a bare "send eipTopic" to the usage text; a "key" line also
            // splits into three parts here but fails on its first word.
            if (send[0].equals("send") && send.length == 3) {
                producer.sendToTopic(send[2], send[1]);
            } else if (key[0].equals("key") && key.length == 4) {
                producer.sendToTopic(key[1], key[3], key[2]);
            } else if (send[0].equals("todo") && send.length == 3) {
                todoProducer.sendToTodoTopic(send[2], send[1]);
            } else if (line.trim().equals("resync")) {
                registrar.initialRegisterAllListener();
            } else {
                System.out.println(USAGE);
            }
        }
    }
}
