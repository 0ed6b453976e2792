package com.branovik.rocketmq.config;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * <pre>
 * 描述：todo模块消息推送生产者
 * </pre>
 */
@Configuration
@ConditionalOnExpression("${todo.enabled:true}")
@ConditionalOnProperty(value = "todo.pushType", havingValue = "mq", matchIfMissing = false)
public class RocketMQTodoProducerConfiguration {
	public static final Logger LOGGER = LoggerFactory.getLogger(RocketMQTodoProducerConfiguration.class);
	
	/**
	 * A fixed group name that is not taken from RocketMqConfig.
	 */
	private String groupName = "todoGroup";
	
	@Value("${spring.rocketmq.namesrvAddr:}")
	private String namesrvAddr;

	@Bean
	DefaultMQProducer todoMQProducer() throws MQClientException {

		if (StringUtils.isEmpty(groupName)) {
			throw new RuntimeException("groupName is blank");
		}
		if (StringUtils.isEmpty(namesrvAddr)) {
			throw new RuntimeException("nameServerAddr is blank");
		}

		DefaultMQProducer producer = new DefaultMQProducer(groupName);
		producer.setNamesrvAddr(namesrvAddr);
		// The unit name becomes part of the client's identity, which keeps this producer apart
		// from the default producer in the same process.
		producer.setUnitName("todoProducer");

		try {
			producer.start();
			LOGGER.info(String.format("rocketMq producer is start ! groupName:[%s],namesrvAddr:[%s]", groupName, namesrvAddr));

			return producer;
		} catch (MQClientException e) {
			// Startup failure is rethrown with the client's message and keeps the original as the
			// cause.
			throw new MQClientException(String.format("rocketMq producer start error %s", e.getMessage()), e);
		}
	}
	
	
}
