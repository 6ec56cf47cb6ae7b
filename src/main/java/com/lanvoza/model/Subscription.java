/*
 * Records a sku with creation and next billing times, both set at construction.
 */
package com.lanvoza.model;

public class Subscription {

    private String sku;
    private long created_at;
    private long next_billing;

    public Subscription(String sku) {
        this.sku = sku;
        // Dividing milliseconds by 1000 gives Unix time in whole seconds; both fields take
        // separate clock reads, so they may differ by one second.
        this.created_at = System.currentTimeMillis()/1000;
        this.next_billing = System.currentTimeMillis()/1000;
    }
}
