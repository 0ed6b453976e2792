package com.branovik.rocketmq.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * RocketMQ connection settings shared by the producers and consumers of the module.
 */
@Component
public class RocketMqConfig {

    /**
     * Group of the shared producer and of the eipTopic consumer; empty when unset, which the
     * producer configuration turns into a startup error.
     */
    @Value("${spring.rocketmq.groupName:}")
    private String groupName;

    /**
     * Empty when unset; the producer configuration then fails with "nameServerAddr is blank".
     */
    @Value("${spring.rocketmq.namesrvAddr:}")
    private String namesrvAddr;

    public String getGroupName() {
        return groupName;
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }
}
