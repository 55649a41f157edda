/*
 * Plain holder of a gift's id, value, quantity, name and cover image bytes.
 */
package com.priviza.core.dataClasses;

public class Gift {
    public int id;
    public int value;
    public int quantity;
    public String name;
    public byte[] cover;
}
