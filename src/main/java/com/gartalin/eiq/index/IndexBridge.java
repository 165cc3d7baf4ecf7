/*
 * Lets hosted fragments ask the home activity to open its add menu.
 */
package com.gartalin.eiq.index;

public interface IndexBridge {
    void showMenu();
}
