// Stand-in for com.daimajia.swipe.util.Attributes (AndroidSwipeLayout): how many rows may be open.
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode { Single, Multiple }
}
