package com.branovik.base.util;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

public class TenantDatasourceUtil {

    /**
     * Makes the tenant's datasource, registered under the tenant code, the current one on this
     * thread; the caller polls it when done.
     */
    public static void switchDataSource(String tenantCode) {
        // The push goes on a per-thread stack, so each push needs its own poll.
        DynamicDataSourceContextHolder.push(tenantCode);
    }
}
