/* Part of the in-app billing stand-in (see IabHelper): one purchase of a product. */
package com.priviza.core.paymentHelper;

public class Purchase {

    private final String sku, token, developerPayload;

    public Purchase(String sku, String token, String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
