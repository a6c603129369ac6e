package com.torvevia.fmconwayrl.Utils;

import android.util.Log;

import com.torvevia.fmconwayrl.Constants;

/**
 * Writes errors to the device log only.
 */
public class FMLogger {

    public static void Error(Throwable error) {
        Log.e(Constants.APP_TAG, String.valueOf(error), error);
    }
}
