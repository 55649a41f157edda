/*
 * Pairs a numeric id with a value and its value_en and value_fa variants.
 */
package com.priviza.core.dataClasses;

public class Mapping {
    public long id;
    public String value;
    public String value_en;
    public String value_fa;

}
