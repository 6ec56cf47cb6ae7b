/*
 * Receives a list of BannerImage results, or an error code and message.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.BannerImage;

import java.util.ArrayList;

public interface SearchUnsplashDelegate {
    void apiResult(ArrayList<BannerImage> bannerImages);
    void apiError(int code, String message);
}
