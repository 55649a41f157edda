/*
 * Declares an empty class with no fields or methods.
 */
package com.priviza.core.utilities;

public class BarMenu {
}
