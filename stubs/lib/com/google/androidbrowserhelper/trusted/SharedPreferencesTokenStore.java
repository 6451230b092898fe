/* Stand-in for android-browser-helper's SharedPreferencesTokenStore: the last browser launched in. */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesTokenStore {
    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("twa_token_store", Context.MODE_PRIVATE);
    }

    /**
     * Stores the package name alone, not the library's signed Token.
     */
    void store(String providerPackage) {
        prefs.edit().putString("provider", providerPackage).apply();
    }

    String load() {
        return prefs.getString("provider", null);
    }
}
