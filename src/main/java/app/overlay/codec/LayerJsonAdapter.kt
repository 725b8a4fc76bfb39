/*
 * Serves Gson as one adapter class for two base types, switched by kind. With 0 it reads
 * LayerConfig JSON, and with any other value it reads LayerElement JSON. In both cases it picks
 * the concrete subclass from which field names the object contains, and it delegates the actual
 * field mapping to the context. Serialization casts the value to the matching base type and hands
 * it back to the context.
 */
package app.overlay.codec

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.bean.LayerImageElement
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.ImageLayerConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import java.lang.reflect.Type

class LayerJsonAdapter(private val kind: Int) : JsonSerializer<Any?>, JsonDeserializer<Any?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? {
        return when (kind) {
            0 -> {
                // asJsonObject throws if the element is not a JSON object, for example an array or
                // a JSON null.
                val obj = json.asJsonObject
                // The checks run in order and the first match wins. An object with both elements
                // and textFormat becomes a CustomerTitleConfig, and a type field without scoreMode
                // is not enough for ScoreConfig.
                when {
                    obj.has("type") && obj.has("scoreMode") -> context.deserialize<ScoreConfig?>(json, ScoreConfig::class.java)
                    obj.has("elements") -> context.deserialize<CustomerTitleConfig?>(json, CustomerTitleConfig::class.java)
                    obj.has("textFormat") || obj.has("isBold") -> context.deserialize<TextLayerConfig?>(json, TextLayerConfig::class.java)
                    // An object with none of these fields goes to a new Gson with no adapters
                    // registered, and that Gson builds the base class itself.
                    obj.has("originalWidth") -> context.deserialize<ImageLayerConfig?>(json, ImageLayerConfig::class.java)
                    else -> Gson().fromJson(json, LayerConfig::class.java)
                }
            }

            else -> {
                val obj = json.asJsonObject
                when {
                    // text is tested before imageResoureId, so an object that has both becomes a
                    // LayerTextElement.
                    obj.has("text") -> context.deserialize<LayerTextElement?>(json, LayerTextElement::class.java)
                    obj.has("imageResoureId") -> context.deserialize<LayerImageElement?>(json, LayerImageElement::class.java)
                    else -> Gson().fromJson(json, LayerElement::class.java)
                }
            }
        }
    }

    override fun serialize(src: Any?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return when (kind) {
            // This cast throws ClassCastException when src does not belong to the base type that
            // matches this kind.
            0 -> context.serialize(src as LayerConfig)
            else -> context.serialize(src as LayerElement)
        }
    }
}
