/*
 * Callback for receiving an updated ProductLight through updateProduct.
 */
package com.lanvoza.model;

public interface ProductInterface {

    public void updateProduct(ProductLight product);

}
