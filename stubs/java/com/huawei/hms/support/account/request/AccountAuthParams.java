// Stand-in for the Huawei HMS account SDK, which is not served: what a Huawei ID sign-in asks for.
package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountAuthParams {

    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(new ArrayList<>(), false, false);

    final List<Scope> scopes;
    final boolean id;
    final boolean authorizationCode;

    AccountAuthParams(List<Scope> scopes, boolean id, boolean authorizationCode) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.id = id;
        this.authorizationCode = authorizationCode;
    }

    @Override
    public String toString() {
        return "scopes=" + scopes + " id=" + id + " authorizationCode=" + authorizationCode;
    }
}
