/* Part of the in-app billing stand-in (see IabHelper): the owned items, always none here. */
package com.priviza.core.paymentHelper;

public class Inventory {
}
