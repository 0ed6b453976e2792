package com.branovik.base.util;

import org.springframework.util.StringUtils;

public class TenantUtil {

    /**
     * Code of the platform itself, whose data stays in the default datasource.
     */
    public static final String PLATFORM_TENANT_CODE = "platform";

    /**
     * True for the platform's code and for a blank one, which no tenant has.
     */
    public static boolean isPlatform(String tenantCode) {
        // hasText treats whitespace-only as blank, so " " also stays on the default datasource.
        return !StringUtils.hasText(tenantCode) || PLATFORM_TENANT_CODE.equals(tenantCode);
    }
}
