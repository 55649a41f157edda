/*
 * Holds a product's catalog fields (price, discount, currency, value, category) and purchase
 * fields (token, SKU, payload); the constructor presets the seller.
 */
package com.priviza.core.dataClasses;

public class ProductClass {
    public int id;
    public String title;
    public String name;
    public int category;
    public int value;
    public int price;
    public int discount;
    public int currency;
    public String description;


    public String token;
    public String sku;
    public String payload;
    public int type;
    public String seller;

    public ProductClass() {
        seller = "CafeBazaar";
    }
}
