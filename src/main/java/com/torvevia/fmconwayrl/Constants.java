/*
 * Holds APP_TAG, one shared tag string for the application's code.
 */
package com.torvevia.fmconwayrl;

public class Constants {
    public static final String APP_TAG = "FMCONWAYRL";
}
