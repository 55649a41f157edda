/*
 * Holds no state; its package-private update method does nothing.
 */
package com.priviza.core.utilities;

public class DrawerMenu {

    void update() {
    }

}
