package com.pedro.rtplibrary;

import android.content.Context;

// Stand-in for the streaming library's settings store (a key/value write into SharedPreferences).
public final class App {
    private App() {
    }

    public static void setConfig(Context context, String key, String value) {
        context.getSharedPreferences("rtplibrary", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
