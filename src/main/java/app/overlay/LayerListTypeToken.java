/*
 * Empty TypeToken subclass that captures List<LayerConfig> so Gson can deserialize a typed list of
 * layers.
 */
package app.overlay;

import com.google.gson.reflect.TypeToken;
import com.pridevia.app.overlaylayer.config.LayerConfig;

import java.util.List;

public final class LayerListTypeToken extends TypeToken<List<LayerConfig>> {
}
