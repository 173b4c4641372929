/*
 * Holds only the SKU of one owned product, fixed once built.
 */
package com.allario.blueswitch.billing;

/** An owned in-app product whose signature has been verified. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
