/*
 * Deep-copies layer configs and shares one Gson that is built lazily and registered for the
 * LayerConfig and LayerElement base types. cloneConfig tries a Java serialization round trip
 * through cloneBySerialization. Only if that throws does it turn to a JSON round trip through the
 * shared Gson. The same Gson is also used outside this object to write saved configs.
 */
package app.overlay.codec

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.ImageLayerConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * 概览层配置的序列化克隆 / Gson 缓存。
 *
 * 接出去的边界：
 *  - [gsonProvider] 由 [cloneConfig] 用于 Java 序列化失败时的 fallback，
 *    也供概览层编辑器保存配置时使用。
 */
object DirectorLayerConfigCloner {

    /** 概览层相关 Gson 实例，懒加载。 */
    val gsonProvider: Lazy<Gson> = lazy {
        // Both registrations use LayerJsonAdapter: kind 1 serves LayerElement and kind 0 serves
        // LayerConfig. This lets reads of either base type pick a subclass from the fields that
        // are present.
        GsonBuilder()
            .registerTypeAdapter(
                LayerElement::class.java,
                LayerJsonAdapter(1),
            )
            .registerTypeAdapter(
                LayerConfig::class.java,
                LayerJsonAdapter(0),
            )
            .create()
    }

    /**
     * 深拷贝一份 [LayerConfig]。
     *
     * 优先走 Java 序列化（要求所有内嵌对象 Serializable）。若失败，退回到
     * [gsonProvider] 的 JSON round-trip。两条路径都返回运行时子类实例，
     * 调用方不必关心具体是哪个 [LayerConfig] 子类。
     */
    fun cloneConfig(config: LayerConfig): LayerConfig {
        return try {
            cloneBySerialization(config)
        } catch (e: Exception) {
            // Java serialization failed; fall back to a Gson JSON round-trip.
            Log.w(
                "DirectorLayerConfigCloner",
                "serialization clone failed, fallback to gson: ${config.javaClass.simpleName}",
                e,
            )
            // The fallback names the concrete class, so Gson builds that subclass directly. Any
            // other subclass rethrows the original serialization exception.
            when (config) {
                is ScoreConfig -> gsonProvider.value.fromJson(
                    gsonProvider.value.toJson(config),
                    ScoreConfig::class.java,
                )

                is CustomerTitleConfig -> gsonProvider.value.fromJson(
                    gsonProvider.value.toJson(config),
                    CustomerTitleConfig::class.java,
                )

                is TextLayerConfig -> gsonProvider.value.fromJson(
                    gsonProvider.value.toJson(config),
                    TextLayerConfig::class.java,
                )

                is ImageLayerConfig -> gsonProvider.value.fromJson(
                    gsonProvider.value.toJson(config),
                    ImageLayerConfig::class.java,
                )

                else -> throw e
            }
        }
    }

    fun cloneBySerialization(config: LayerConfig): LayerConfig {
        // The object is written fully and its stream is closed before the bytes are read back, so
        // the input always sees a complete stream. The result is a new object graph that shares no
        // references with the source.
        return ByteArrayOutputStream().use { out ->
            ObjectOutputStream(out).use { it.writeObject(config) }
            ObjectInputStream(ByteArrayInputStream(out.toByteArray())).use {
                it.readObject() as LayerConfig
            }
        }
    }
}
