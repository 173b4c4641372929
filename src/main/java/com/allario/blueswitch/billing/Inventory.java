/*
 * Maps each verified SKU to its purchase; a missing SKU gives false from hasPurchase and null from
 * getPurchase.
 */
package com.allario.blueswitch.billing;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases owned by the user, by SKU. */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
