/*
 * Plain holder of an account's currency, balance, points and bonus points.
 */
package com.priviza.core.dataClasses;

public class Account {
    public int currency;
    public int balance;
    public int points;
    public int bonusPoints;
}
