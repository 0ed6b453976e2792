package com.branovik.rocketmq.todo.service;

/**
 * Handles the messages of the todo topics; implemented by the service that includes the module.
 */
public interface TodoMessageHandler {

    /**
     * topicKey is null when none was sent; bornTimestamp is in epoch milliseconds.
     */
    void process(String topicKey, String data, String topic, long bornTimestamp) throws Exception;
}
