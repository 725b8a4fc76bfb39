package app.overlay;

import com.google.gson.reflect.TypeToken;

/**
 * Gson takes the target type from this subclass's generic superclass.
 */
public final class LayerListTypeToken extends TypeToken {
}
