/*
 * Receives an Autocomplete result, or an error code and message, from a lookup.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.Autocomplete;

public interface AutocompleteDelegate {
    void autoResult(Autocomplete autocomplete);
    void autoError(int code, String message);
}
