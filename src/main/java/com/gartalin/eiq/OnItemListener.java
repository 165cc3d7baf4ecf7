/*
 * Click and long-click callbacks by item position, with empty defaults so that subclasses override
 * only what they need.
 */
package com.gartalin.eiq;

public abstract class OnItemListener {

    public void onClick(int position) {

    }

    public void onLongClick(int position) {

    }
}
