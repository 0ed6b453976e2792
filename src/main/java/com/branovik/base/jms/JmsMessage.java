package com.branovik.base.jms;

/**
 * 通用消息; the producers stamp the sender's tenant on it before it is serialized.
 */
public class JmsMessage {

    /**
     * Filled by the producer from BaseContext and serialized as the JSON field tenantId.
     */
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
