/*
 * Holds one purchase's SKU, token, secret, type, value and price; the constructor presets the
 * seller.
 */
package com.priviza.core.dataClasses;

public class PurchaseClass {
    public String sku;
    public String token;
    public String secret;
    public int type;
    public int value;
    public int price;
    public String seller;

    public PurchaseClass() {
        seller = "CafeBazaar";
    }

}
