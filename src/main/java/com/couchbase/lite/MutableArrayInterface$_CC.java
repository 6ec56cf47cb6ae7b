/*
 * Static helpers that forward index lookups on a given MutableArrayInterface to its own getArray
 * and getDictionary, returning the results as the read-only interface types.
 */
package com.couchbase.lite;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class MutableArrayInterface$_CC {
    public static ArrayInterface $default$getArray(MutableArrayInterface _this, int index) {
        // The receiver's own implementation decides the result and how the index is handled.
        return _this.getArray(index);
    }

    public static DictionaryInterface $default$getDictionary(MutableArrayInterface _this, int index) {
        return _this.getDictionary(index);
    }
}
