/*
 * Holds an action string and up to three untyped values of any kind.
 */
package com.priviza.core.dataClasses;

public class NotificationBarClass {
    public String action;
    public Object value1;
    public Object value2;
    public Object value3;
}
