// Stand-in for the Huawei HMS account SDK, which is not served. There are no Huawei Mobile
// Services on this machine, so every sign-in and sign-out task fails, as on a phone without them,
// unless a test's own call to signedIn(account) gives the device a signed-in Huawei ID.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {

    static final String NO_SERVICES = "Huawei Mobile Services are not available";

    private static AuthAccount signedIn;

    /** For tests only: the Huawei ID that sign-in answers with (null: no Huawei services). */
    public static void signedIn(AuthAccount account) {
        signedIn = account;
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Intent getSignInIntent() {
                // Nothing on this machine answers it; the result comes back without an account.
                Intent intent = new Intent("com.huawei.hms.support.account.SIGN_IN");
                intent.putExtra("params", params.toString());
                return intent;
            }

            @Override
            public Task<Void> signOut() {
                return signedIn != null ? new DoneTask<>(null) : new FailedTask<>(new ApiException(NO_SERVICES));
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        return signedIn != null ? new DoneTask<>(signedIn) : new FailedTask<>(new ApiException(NO_SERVICES));
    }

    private static class DoneTask<T> extends Task<T> {
        private final T result;

        DoneTask(T result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public T getResult() {
            return result;
        }
    }

    private static class FailedTask<T> extends Task<T> {
        private final Exception failure;

        FailedTask(Exception failure) {
            this.failure = failure;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public T getResult() {
            throw new IllegalStateException(failure.getMessage(), failure);
        }
    }
}
