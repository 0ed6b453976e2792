package com.branovik.rocketmq.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RocketMQProducerConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RocketMqConfig.class, RocketMQProducerConfiguration.class);

    @Test
    void blankGroupNameStopsTheContext() {
        runner.withPropertyValues("spring.rocketmq.namesrvAddr=localhost:9876")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage("groupName is blank"));
    }
}
