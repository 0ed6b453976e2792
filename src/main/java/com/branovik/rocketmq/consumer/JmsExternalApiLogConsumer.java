/*
 * Consumes external-API log messages from RocketMQ and passes each message body to the shared
 * consumer service, using the datasource of the tenant that sent it. After injection, Spring
 * builds a push consumer that subscribes, registers a concurrent listener and starts. Spring shuts
 * the consumer down when the bean is destroyed. The bean exists only when both jms.enable and
 * jms.portal are "true".
 */
package com.branovik.rocketmq.consumer;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.branovik.base.jms.JmsConsumerService;
import com.branovik.base.util.TenantDatasourceUtil;
import com.branovik.base.util.TenantUtil;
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

/**
 * 描述：外部调用日志消费端
 *
 */
@Service
@ConditionalOnProperty(prefix = "jms", name = { "enable", "portal" }, havingValue = "true")
public class JmsExternalApiLogConsumer {
	@Resource
	JmsConsumerService jmsConsumerService;
	@Resource
	RocketMqConfig config;
	private DefaultMQPushConsumer consumer;

	@PostConstruct
	public void startConsumer() throws MQClientException {
		// In clustering mode, every instance using this group name shares the load, and each
		// message goes to one member of the group.
		consumer = new DefaultMQPushConsumer("rocketmqExternalApiLogGroup");
		consumer.setNamesrvAddr(config.getNamesrvAddr());
		//集群模式
		consumer.setMessageModel(MessageModel.CLUSTERING);
		try {
			// "*" takes every tag published on the topic.
			consumer.subscribe("externalApiLogQueue", "*");
			consumer.registerMessageListener(new MessageListenerConcurrently() {
				@Override
				public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
					for (MessageExt msg : msgs) {
						String tenantCode = msg.getProperty("tenantCode");
						if(!TenantUtil.isPlatform(tenantCode)) {
							// Platform tenants stay on the current datasource, and any other
							// tenant is switched in for this one message.
							TenantDatasourceUtil.switchDataSource(tenantCode);
						}
						try {
							// The body bytes are decoded with the platform default charset.
							jmsConsumerService.handlerExternalApiLog(new String(msg.getBody()));
						}finally {
							if(!TenantUtil.isPlatform(tenantCode)) {
								// Polled only when a switch was made, so the thread's datasource
								// stack ends as it was before the message.
								DynamicDataSourceContextHolder.poll();
							}
						}
					}
					// Reached only if every handler call in the batch returned without throwing.
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				}
			});
			/*此语句只可有一个，位置不可在 consumer.registerMessageListener 语句之上*/
			consumer.start();
		} catch (MQClientException e) {
			// Rethrowing aborts bean initialisation, so a broker or subscription failure stops
			// application startup.
			throw new MQClientException(String.format(
					"rocketMq consumer start error %s", e.getMessage()), e);
		}
	}

	@PreDestroy
	public void shutdownConsumer() {
		consumer.shutdown();
	}
}
