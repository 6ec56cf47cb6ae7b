/*
 * Declares refreshAfterPremium, a single no-argument callback for implementers.
 */
package com.lanvoza.model;

public interface PremiumInterface {

   void refreshAfterPremium();
}
