/*
 * Checks the producer configuration on its own, with only RocketMqConfig and
 * RocketMQProducerConfiguration in a throwaway context. One case starts a producer against the
 * embedded broker and sends a message. The other shows that a blank group name or name server
 * address fails the context at startup.
 */
package com.branovik.rocketmq.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovik.rocketmq.EmbeddedRocketMq;

import java.util.Collections;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RocketMQProducerConfigurationTest {

    /**
     * Each run builds a fresh context, so the two property sets in the second test do not affect
     * each other.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RocketMqConfig.class, RocketMQProducerConfiguration.class);

    @Test
    void startsTheProducerFromTheProperties() throws Exception {
        // Reuses the servers if another test already started them and only adds configTestTopic.
        String namesrvAddr = EmbeddedRocketMq.start(Collections.singletonList("configTestTopic"));
        runner.withPropertyValues("spring.rocketmq.groupName=configTestGroup",
                "spring.rocketmq.namesrvAddr=" + namesrvAddr).run(context -> {
                    DefaultMQProducer producer = context.getBean(DefaultMQProducer.class);
                    assertThat(producer.getProducerGroup()).isEqualTo("configTestGroup");
                    assertThat(producer.send(new Message("configTestTopic", "started".getBytes())).getSendStatus())
                            .isEqualTo(SendStatus.SEND_OK);
                });
    }

    @Test
    void blankGroupNameOrNameServerStopsTheContext() {
        // Each run leaves one property at its empty default, and the root cause names the missing
        // one.
        runner.withPropertyValues("spring.rocketmq.namesrvAddr=localhost:9876")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage("groupName is blank"));
        runner.withPropertyValues("spring.rocketmq.groupName=configTestGroup")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage("nameServerAddr is blank"));
    }
}
