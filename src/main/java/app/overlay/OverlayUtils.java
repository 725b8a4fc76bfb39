/*
 * Static helpers that read the "data" extra of an Intent as a specific Serializable layer-config
 * class, and that cast and register back-press callbacks.
 */
package app.overlay;

import android.content.Intent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;


import com.pridevia.app.overlaylayer.config.CustomerTitleConfig;
import com.pridevia.app.overlaylayer.config.ImageLayerConfig;
import com.pridevia.app.overlaylayer.config.LayerConfig;
import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.config.TextLayerConfig;

import java.io.Serializable;

public abstract class OverlayUtils {
    /**
     * This is an unchecked cast: an object that is not an OnBackInvokedCallback throws
     * ClassCastException.
     */
    public static OnBackInvokedCallback asBackCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    /**
     * Uses the typed getSerializableExtra overload, so the stored object is checked against the
     * class passed in. The sibling getters differ only in that class.
     */
    public static Serializable getLayerConfig(Intent intent) {
        return intent.getSerializableExtra("data", LayerConfig.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registers the callback on the given dispatcher with priority 1000000.
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static Serializable getCustomerTitleConfig(Intent intent) {
        return intent.getSerializableExtra("data", CustomerTitleConfig.class);
    }

    public static Serializable getScoreConfig(Intent intent) {
        return intent.getSerializableExtra("data", ScoreConfig.class);
    }

    public static Serializable getImageLayerConfig(Intent intent) {
        return intent.getSerializableExtra("data", ImageLayerConfig.class);
    }

    public static Serializable getTextLayerConfig(Intent intent) {
        return intent.getSerializableExtra("data", TextLayerConfig.class);
    }
}
