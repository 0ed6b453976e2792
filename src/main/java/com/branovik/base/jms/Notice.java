package com.branovik.base.jms;

/**
 * 通知消息; the producers stamp the sender's tenant on it before it is serialized.
 */
public class Notice {

    /**
     * Filled by the producers; an otherwise empty Notice is sent as {"tenantId":"tenant-1"}.
     */
    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
