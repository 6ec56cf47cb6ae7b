// Stand-in for the Huawei HMS account SDK, which is not served: the Huawei ID sign-in service.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;

public interface AccountAuthService {

    Intent getSignInIntent();

    Task<Void> signOut();
}
