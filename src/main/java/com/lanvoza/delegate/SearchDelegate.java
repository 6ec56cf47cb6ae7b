/*
 * Receives a Search result together with a SearchBuilder, or an error code and message.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.Search;
import com.lanvoza.tools.SearchBuilder;

public interface SearchDelegate {
    void apiResult(Search search, SearchBuilder searchBuilder);
    void apiError(int code, String message);
}
