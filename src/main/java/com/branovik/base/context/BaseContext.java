package com.branovik.base.context;

/**
 * Context of the current request; implemented by the service that includes the module.
 */
public interface BaseContext {

    /**
     * The tenant the producers write into JmsMessage and Notice bodies before sending.
     */
    String getCurrentTenantId();
}
