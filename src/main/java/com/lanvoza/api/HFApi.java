package com.lanvoza.api;

import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.model.HFApiResult;
import com.lanvoza.model.History;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.tools.FavoriteSearchBuilder;

import java.util.ArrayList;

/**
 * The history and favorites lists share one screen (HFFragment); each tab talks to its own api
 * through this interface.
 */
public interface HFApi {

    void get(String userId, FavoriteSearchBuilder search, ApiDelegate<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>> delegate);

    void create(String userId, String ean, ApiDelegate delegate);

    void delete(String id, ApiDelegate delegate);

    /**
     * Starts the next get from the first page again.
     */
    void setCursorMark();

    void list(ArrayList<History> histories, ApiDelegate delegate);
}
