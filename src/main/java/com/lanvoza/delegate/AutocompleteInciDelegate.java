/*
 * Receives a list of InciComposant results from an autocomplete lookup, or an error code and
 * message.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.InciComposant;

import java.util.ArrayList;

public interface AutocompleteInciDelegate {
    void autoResult(ArrayList<InciComposant> incicomposantResults);
    void autoError(int code, String message);
}
