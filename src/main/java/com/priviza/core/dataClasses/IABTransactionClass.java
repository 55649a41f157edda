/*
 * Holds an in-app billing transaction's token, SKU, payload, user, and verified and applied flags.
 * The constructor presets the app name and market, and both stay public to overwrite.
 */
package com.priviza.core.dataClasses;

public class IABTransactionClass {
    public int id;
    public String token;
    public String sku;
    public boolean verified;
    public boolean applied;
    public String market;
    public String payload;
    public String appName;
    public long userID;

    public IABTransactionClass() {
        appName = "PriviZaPregnancy";
        market = "CafeBazaar";
    }

}
