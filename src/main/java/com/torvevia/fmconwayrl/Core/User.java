package com.torvevia.fmconwayrl.Core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvevia.fmconwayrl.Service.Token;

/**
 * The signed-in user: the token given at sign-in, kept in the app's preferences and read back
 * from there, also by the background sync.
 */
public class User extends Token {

    private static final String PREFERENCES = "User";
    private static final String KEY_TOKEN = "BearerToken";
    private static String _deviceKey;

    public User(String token) {
        super(token);
    }

    /** The stored identity; its token is null and its ids 0 when nobody is signed in. */
    public static User getAuthenticationToken(Context context) {
        return new User(getPreferences(context).getString(KEY_TOKEN, null));
    }

    public static void setAuthenticationToken(Context context, Token token) {
        getPreferences(context).edit().putString(KEY_TOKEN, token == null ? null : token.BearerToken).apply();
    }

    public static void setDeviceKey(String deviceKey) {
        _deviceKey = deviceKey;
    }

    public static String getDeviceKey() {
        return _deviceKey;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
