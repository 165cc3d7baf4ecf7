/*
 * Throwable carrying a scan status code: START, SCANNING or End.
 */
package com.mivedex.mesh.model;

public class ScanEvent extends Throwable {
    public static final int START = 100;
    public static final int SCANNING = 200;
    public static final int End = 300;

    public int status;
}
