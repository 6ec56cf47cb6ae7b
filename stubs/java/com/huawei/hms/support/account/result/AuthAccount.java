// Stand-in for the Huawei HMS account SDK, which is not served: a signed-in Huawei ID.
package com.huawei.hms.support.account.result;

public class AuthAccount {

    private final String unionId;
    private final String email;

    public AuthAccount(String unionId, String email) {
        this.unionId = unionId;
        this.email = email;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getEmail() {
        return email;
    }
}
