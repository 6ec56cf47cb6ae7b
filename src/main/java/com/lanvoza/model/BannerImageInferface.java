/*
 * Callback that receives a selected image URL together with the BannerImage it came from.
 */
package com.lanvoza.model;

public interface BannerImageInferface {
    public void bannerImageSelected(String selected_image_url, BannerImage bannerImage);
}
