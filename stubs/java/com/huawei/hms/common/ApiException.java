// Stand-in for the Huawei HMS common API, which is not served: the failure of an HMS call.
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
