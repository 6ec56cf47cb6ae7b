// Stand-in for the Huawei HMS push SDK, which is not served: push tokens. There are no Huawei
// Mobile Services on this machine, so no token can be had.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (appId == null || appId.isEmpty())
            throw new ApiException("No app id for " + context.getPackageName());
        throw new ApiException("Huawei Mobile Services are not available, no " + scope + " token for " + appId);
    }
}
