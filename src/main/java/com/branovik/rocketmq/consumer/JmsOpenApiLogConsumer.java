/*
 * Consumes open-API log messages from RocketMQ and runs each message body through the shared
 * consumer service inside the sending tenant's datasource. The consumer is created, subscribed,
 * given its listener and started after Spring injects the config and service, and it is shut down
 * on bean destruction. Both jms.enable and jms.portal must be "true" for this bean to be created.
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
 * 描述：开放接口日志消费端
 *
 */
@Service
@ConditionalOnProperty(prefix = "jms", name = { "enable", "portal" }, havingValue = "true")
public class JmsOpenApiLogConsumer {
	@Resource
	JmsConsumerService jmsConsumerService;
	@Resource
	RocketMqConfig config;
	private DefaultMQPushConsumer consumer;

	@PostConstruct
	public void startConsumer() throws MQClientException {
		// In clustering mode, instances sharing this group split the messages, so each message is
		// consumed once per group.
		consumer = new DefaultMQPushConsumer("rocketmqOpenApiLogGroup");
		consumer.setNamesrvAddr(config.getNamesrvAddr());
		//集群模式
		consumer.setMessageModel(MessageModel.CLUSTERING);
		try {
			// The "*" expression accepts all tags on the topic.
			consumer.subscribe("openApiLogQueue", "*");
			consumer.registerMessageListener(new MessageListenerConcurrently() {
				@Override
				public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
					for (MessageExt msg : msgs) {
						String tenantCode = msg.getProperty("tenantCode");
						if(!TenantUtil.isPlatform(tenantCode)) {
							// A non-platform tenant code selects that tenant's datasource, and
							// platform messages use whatever is already current.
							TenantDatasourceUtil.switchDataSource(tenantCode);
						}
						try {
							// The body is turned into text with the default charset before
							// handling.
							jmsConsumerService.handlerOpenApiLog(new String(msg.getBody()));
						}finally {
							if(!TenantUtil.isPlatform(tenantCode)) {
								// Undoes the earlier switch only when one happened, which keeps
								// the thread-local datasource stack balanced across messages.
								DynamicDataSourceContextHolder.poll();
							}
						}
					}
					// The whole batch is acknowledged only after every message was handled without
					// an exception.
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				}
			});
			/*此语句只可有一个，位置不可在 consumer.registerMessageListener 语句之上*/
			consumer.start();
		} catch (MQClientException e) {
			// The wrapped exception fails bean creation, which stops the application context from
			// starting.
			throw new MQClientException(String.format(
					"rocketMq consumer start error %s", e.getMessage()), e);
		}
	}

	@PreDestroy
	public void shutdownConsumer() {
		consumer.shutdown();
	}
}
