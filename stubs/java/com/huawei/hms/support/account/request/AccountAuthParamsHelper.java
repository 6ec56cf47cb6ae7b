// Stand-in for the Huawei HMS account SDK, which is not served: builds AccountAuthParams.
package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies given params; setters add scopes or set flags, and createParams builds new params from
 * them.
 */
public class AccountAuthParamsHelper {

    private final List<Scope> scopes;
    private boolean id;
    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        this.scopes = new ArrayList<>(params.scopes);
        this.id = params.id;
        this.authorizationCode = params.authorizationCode;
    }

    public AccountAuthParamsHelper setScopeList(List<Scope> scopeList) {
        for (Scope scope : scopeList) {
            if (!scopes.contains(scope))
                scopes.add(scope);
        }
        return this;
    }

    public AccountAuthParamsHelper setId() {
        id = true;
        return this;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(scopes, id, authorizationCode);
    }
}
