/*
 * Converts VideoSource values to and from flat JSON objects for Gson. write emits a "type" tag, id
 * and displayName, then the subtype's own fields, with enums written by name and URI lists as
 * string arrays. read first buffers every scalar into a string map and every array into a
 * string-list map, so key order in the input does not matter. It then builds the subtype named by
 * "type" from those maps, giving each missing or unparsable field a default. The names from
 * typeName must match read's branch strings, or a written source reads back as the fallback Image.
 */
package com.pridevia.core.domain.serialization

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.pridevia.core.domain.entity.LoopMode
import com.pridevia.core.domain.entity.Resolution
import com.pridevia.core.domain.entity.VideoSource

/**
 * VideoSource sealed class 的自定义 TypeAdapter。
 *
 * 按字段逐个读写 JSON，手动构造 VideoSource；
 * 类型未知或构造失败时回退为空的 Image。
 */
class VideoSourceTypeAdapter : TypeAdapter<VideoSource>() {

    /**
     * A null value is written as JSON null, which read turns back into null through its NULL-token
     * check.
     */
    override fun write(out: JsonWriter, value: VideoSource?) {
        if (value == null) {
            out.nullValue()
            return
        }

        out.beginObject()
        // read does not need "type" to come first, because it collects all fields before choosing
        // a subtype.
        out.name("type").value(typeName(value))
        out.name("id").value(value.id)
        out.name("displayName").value(value.displayName)

        // This when is exhaustive over the sealed subclasses, so a new subclass needs a branch
        // here, in typeName and in read's when.
        when (value) {
            is VideoSource.Camera -> {
                out.name("facing").value(value.facing.name)
                out.name("resolution").value(value.resolution.name)
            }
            is VideoSource.UsbCamera -> {
                out.name("deviceId").value(value.deviceId)
                out.name("resolution").value(value.resolution.name)
            }
            is VideoSource.ActionCamera -> {
                out.name("ipAddress").value(value.ipAddress)
                out.name("resolution").value(value.resolution.name)
            }
            is VideoSource.Image -> {
                out.name("uri").value(value.uri)
                out.name("isWatermark").value(value.isWatermark)
                // Only string elements of this array survive reading.
                out.name("uris").beginArray()
                value.uris.forEach { out.value(it) }
                out.endArray()
            }
            is VideoSource.Video -> {
                out.name("uri").value(value.uri)
                out.name("loop").value(value.loop)
                out.name("volume").value(value.volume)
                out.name("muted").value(value.muted)
                out.name("loopMode").value(value.loopMode.name)
                out.name("uris").beginArray()
                value.uris.forEach { out.value(it) }
                out.endArray()
            }
            is VideoSource.NetworkStream -> {
                out.name("url").value(value.url)
                out.name("protocolHint").value(value.protocolHint.name)
            }
            is VideoSource.RemoteSource -> {
                out.name("serverPort").value(value.serverPort)
            }
        }

        out.endObject()
    }

    override fun read(reader: JsonReader): VideoSource? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // Scalars are kept as text: a number read with nextString keeps its digits, so volume 75
        // is stored as "75". A boolean becomes "true" or "false", which toBoolean parses back
        // later.
        val fields = mutableMapOf<String, String?>()
        val lists = mutableMapOf<String, List<String>>()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Nested objects and JSON nulls fall to skipValue. A field set to null therefore
            // counts as absent and takes its default.
            when (reader.peek()) {
                JsonToken.STRING, JsonToken.NUMBER -> fields[name] = reader.nextString()
                JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                JsonToken.BEGIN_ARRAY -> {
                    val list = mutableListOf<String>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Non-string items are dropped, so ["a", 1, "b"] is read as [a, b].
                        if (reader.peek() == JsonToken.STRING) list.add(reader.nextString())
                        else reader.skipValue()
                    }
                    reader.endArray()
                    // If a key appears twice, the later value overwrites the earlier one in either
                    // map.
                    lists[name] = list
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // With no "type" the object is read as an Image, and with no "id" it gets "tmpl_src".
        val typeStr = fields["type"] ?: "Image"
        val id = fields["id"] ?: "tmpl_src"
        val displayName = fields["displayName"] ?: ""

        val result = try {
            // An unknown enum name falls back to a default through runCatching instead of
            // throwing. For example, resolution "R9999" becomes R720. Volume is clamped: "150"
            // gives 100, and "abc" fails toIntOrNull and gives 50. The surrounding try turns any
            // exception from a constructor into null.
            when (typeStr) {
                "Camera" -> VideoSource.Camera(
                    id = id,
                    displayName = displayName,
                    facing = fields["facing"]?.runCatching { VideoSource.Camera.Facing.valueOf(this) }?.getOrNull()
                        ?: VideoSource.Camera.Facing.BACK,
                    resolution = fields["resolution"]?.runCatching { Resolution.valueOf(this) }?.getOrNull()
                        ?: Resolution.R720,
                )
                "UsbCamera" -> VideoSource.UsbCamera(
                    id = id,
                    displayName = displayName,
                    deviceId = fields["deviceId"],
                    resolution = fields["resolution"]?.runCatching { Resolution.valueOf(this) }?.getOrNull()
                        ?: Resolution.R720,
                )
                "ActionCamera" -> VideoSource.ActionCamera(
                    id = id,
                    displayName = displayName,
                    ipAddress = fields["ipAddress"] ?: "192.168.1.1",
                    resolution = fields["resolution"]?.runCatching { Resolution.valueOf(this) }?.getOrNull()
                        ?: Resolution.R720,
                )
                "Image" -> VideoSource.Image(
                    id = id,
                    displayName = displayName,
                    uri = fields["uri"] ?: "",
                    isWatermark = fields["isWatermark"]?.toBoolean() ?: false,
                    uris = (lists["uris"] ?: emptyList()).toList(),
                )
                "Video" -> VideoSource.Video(
                    id = id,
                    displayName = displayName,
                    uri = fields["uri"] ?: "",
                    loop = fields["loop"]?.toBoolean() ?: true,
                    uris = (lists["uris"] ?: emptyList()).toList(),
                    volume = fields["volume"]?.toIntOrNull()?.coerceIn(0, 100) ?: 50,
                    muted = fields["muted"]?.toBoolean() ?: false,
                    loopMode = fields["loopMode"]?.runCatching { LoopMode.valueOf(this) }
                        ?.getOrNull() ?: LoopMode.SINGLE,
                )
                "NetworkStream" -> VideoSource.NetworkStream(
                    id = id,
                    displayName = displayName,
                    url = fields["url"] ?: "",
                    protocolHint = fields["protocolHint"]?.runCatching { VideoSource.NetworkStream.Protocol.valueOf(this) }
                        ?.getOrNull() ?: VideoSource.NetworkStream.Protocol.AUTO,
                )
                "RemoteSource" -> VideoSource.RemoteSource(
                    id = id,
                    displayName = displayName,
                    serverPort = fields["serverPort"]?.toIntOrNull() ?: 8080,
                )
                else -> null
            }
        } catch (_: Exception) { null }

        // An unknown type string or a failed constructor yields an Image that keeps the parsed id
        // and displayName, with an empty uri and isWatermark false. All subtype fields are
        // discarded.
        return result ?: VideoSource.Image(id = id, displayName = displayName, uri = "", isWatermark = false)
    }

    /**
     * These strings are the wire tags that read's when matches on, so renaming a case here changes
     * the stored format.
     */
    private fun typeName(value: VideoSource): String = when (value) {
        is VideoSource.Camera -> "Camera"
        is VideoSource.UsbCamera -> "UsbCamera"
        is VideoSource.ActionCamera -> "ActionCamera"
        is VideoSource.Image -> "Image"
        is VideoSource.Video -> "Video"
        is VideoSource.NetworkStream -> "NetworkStream"
        is VideoSource.RemoteSource -> "RemoteSource"
    }
}
