package com.branovik.base.jms;

/**
 * What each queue's message does; implemented by the service that includes the module. Every
 * method takes the message body as sent.
 */
public interface JmsConsumerService {

    /**
     * Fed by eipTopic, and by sends made without a topic name.
     */
    void handlerJmsMessage(String message);

    void handlerSysLog(String message);

    void handlerUrlMessage(String message);

    void handlerPreviewTrans(String message);

    /**
     * Runs with the datasource of the message's tenantCode current, unless that code is blank or
     * platform; the same holds for handlerOpenApiLog.
     */
    void handlerExternalApiLog(String message);

    void handlerOpenApiLog(String message);

    void handlerSysTypeChange(String message);

    void handlerAutoTest(String message);

    void handlerPublishJar(String message);

    void handlerRemoveExtendClass(String message);
}
