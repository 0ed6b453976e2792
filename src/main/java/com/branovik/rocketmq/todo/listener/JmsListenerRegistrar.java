/*
 * Contract for adding, removing and bulk-syncing per-topic consumers, implemented by
 * CustomListenerRegistrar.
 */
package com.branovik.rocketmq.todo.listener;

import org.apache.rocketmq.client.exception.MQClientException;

public interface JmsListenerRegistrar {
    void initialRegisterAllListener();
    void registerListener(String topic) throws MQClientException;
    void destoryListener(String topic);
}
