/*
 * Builds the application's shared RocketMQ producer as a Spring bean, started once and handed to
 * any component that injects a DefaultMQProducer. The group name and name server address come from
 * the injected RocketMqConfig. Both are checked before the client is built. The bean exists when
 * jms.enable is unset or set to anything other than false.
 */
package com.branovik.rocketmq.config;

import javax.annotation.Resource;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.util.StringUtils;

/**
 * 创建生产者，该生产者不要重复创建，作为消息业务处理的通用内容，创建一个即可
 */
@SpringBootConfiguration
@ConditionalOnProperty(value = "jms.enable", matchIfMissing=true)
public class RocketMQProducerConfiguration {
    public static final Logger LOGGER = LoggerFactory.getLogger(RocketMQProducerConfiguration.class);

    @Resource
    RocketMqConfig config;


    @Bean
    @Primary
    DefaultMQProducer defaultMQProducer() throws MQClientException {

        // A null or empty group name or address throws an unchecked exception, which fails bean
        // creation and stops context startup.
        if(StringUtils.isEmpty(config.getGroupName())){
            throw new RuntimeException("groupName is blank");
        }
        if (StringUtils.isEmpty(config.getNamesrvAddr())){
            throw new RuntimeException("nameServerAddr is blank");
        }

        DefaultMQProducer producer = new DefaultMQProducer(config.getGroupName());
        producer.setNamesrvAddr(config.getNamesrvAddr());

        try {
            // The producer is started before being returned, so injecting beans receive a client
            // that is already running.
            producer.start();
            LOGGER.info(String.format("rocketMq producer is start ! groupName:[%s],namesrvAddr:[%s]",
                    config.getGroupName(),config.getNamesrvAddr()));

            return producer;
        } catch (MQClientException e) {
            // The client's error is rethrown with its message in the text and the original kept as
            // the cause.
            throw new MQClientException(String.format("rocketMq producer start error %s",e.getMessage()),e);
        }
    }


}
