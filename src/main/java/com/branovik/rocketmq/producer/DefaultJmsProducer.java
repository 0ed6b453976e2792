/*
 * Serializes objects into RocketMQ messages and sends them through the injected DefaultMQProducer.
 * The no-destination overloads use the configured topic name, which defaults to "eipTopic", and
 * the queue overload treats its queue name as a topic name, so all four single-object overloads
 * end in sendToTopic(Object, String). Notice and JmsMessage payloads get the current tenant id set
 * on them before they are serialized. The keyed overload instead builds a MessageExt with an
 * optional "topicKey" user property and passes send failures on to the caller.
 */
package com.branovik.rocketmq.producer;

import com.branovik.base.context.BaseContext;
import com.branovik.base.jms.JmsMessage;
import com.branovik.base.jms.JmsProducer;
import com.branovik.base.jms.Notice;
import com.branovik.base.util.BeanUtils;
import com.branovik.base.util.StringUtil;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 生产者实现
 * 
 */
@Primary
@Service
@ConditionalOnProperty(value = "jms.enable", matchIfMissing = true)
public class DefaultJmsProducer implements JmsProducer {
	private static final Log logger = LogFactory.getLog(DefaultJmsProducer.class);
	@Value("${jms.topic.name:eipTopic}")
	private String topicName;
	@Resource
	private DefaultMQProducer defaultMQProducer;
	@Resource
	BaseContext baseContext;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.branovik.base.jms.JmsProducer#sendToQueue(java.lang.Object)
	 */
	@Override
	public void sendToQueue(Object object) {
		sendToTopic(object, topicName);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.branovik.base.jms.JmsProducer#sendToTopic(java.lang.Object)
	 */
	@Override
	public void sendToTopic(Object object) {
		sendToTopic(object, topicName);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.branovik.base.jms.JmsProducer#sendToQueue(java.lang.Object,
	 * java.lang.String)
	 */
	@Override
	public void sendToQueue(Object object, String queueName) {
		// Queues have no separate meaning here, so the queue name is used directly as the topic
		// name.
		sendToTopic(object, queueName);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.branovik.base.jms.JmsProducer#sendToTopic(java.lang.Object,
	 * java.lang.String)
	 */
	@Override
	public void sendToTopic(Object object, String topicName) {
		// Any serialization or send exception is logged and swallowed, so callers of this overload
		// never see a failure.
		try {
			Message sendMsg = null;
			// The tenant id is written onto the caller's own object before it is serialized. The
			// sent body therefore carries the tenant, and the passed-in instance is changed too.
			if (object instanceof Notice) {
				Notice notice = (Notice) object;
				notice.setTenantId(baseContext.getCurrentTenantId());
				// "*" is passed as the message tag. The body is the serialized string's bytes in
				// the platform default charset.
				sendMsg = new Message(topicName, "*", BeanUtils.ObjectToString(notice).getBytes());
			} else if (object instanceof JmsMessage) {
				JmsMessage jmsMessage = (JmsMessage) object;
				jmsMessage.setTenantId(baseContext.getCurrentTenantId());
				sendMsg = new Message(topicName, "*", BeanUtils.ObjectToString(jmsMessage).getBytes());
			} else {
				sendMsg = new Message(topicName, "*", BeanUtils.ObjectToString(object).getBytes());
			}

			// Decoding with the default charset mirrors the getBytes() call above, so the logged
			// text matches what was sent.
			logger.debug("[JMS]:rocketmq sendMessage start,body:" + new String(sendMsg.getBody()));
			defaultMQProducer.send(sendMsg);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("[JMS]:rocketmq sendMessage error:" + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.branovik.base.jms.JmsProducer#sendToTopic(java.lang.String,
	 * java.lang.Object, java.lang.String)
	 */
	@Override
	public void sendToTopic(String key, Object object, String topicName) throws Exception {
		// Unlike the overload above, this one sets no tenant id and no tag, and exceptions reach
		// the caller. DelayMessageListener relies on this to ask for redelivery.
		MessageExt sendMsg = new MessageExt();
		// A null or empty key leaves the property unset, so consumers reading "topicKey" get null.
		if (StringUtil.isNotEmpty(key)) {
			sendMsg.putUserProperty("topicKey", key);
		}
		sendMsg.setTopic(topicName);
		sendMsg.setBody(BeanUtils.ObjectToString(object).getBytes());
		defaultMQProducer.send(sendMsg);
	}

}
