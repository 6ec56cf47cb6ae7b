// Stand-in for the Huawei HMS task API, which is not served: the result of an HMS call.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result of a successful task; a failed task throws its failure. */
    public abstract TResult getResult();
}
