package com.pridevia.core.domain.entity

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter

// A saved composition: a named orientation plus the layers to place.
data class LayerTemplate(
    val name: String,
    val orientation: Orientation = Orientation.PORTRAIT,
    val layers: List<CompositingLayer> = emptyList(),
) {
    enum class Orientation { PORTRAIT, LANDSCAPE }

    /**
     * Gson writes enums by constant name, so renaming Orientation or Rotation constants breaks
     * stored JSON.
     */
    fun toJson(gson: Gson = defaultGson): String = gson.toJson(this)

    // JSON deserialization for a single template and for a list of templates.
    companion object {
        // The sealed VideoSource needs its adapter; a plain Gson() cannot create it.
        private val defaultGson: Gson =
            GsonBuilder().registerTypeAdapter(VideoSource::class.java, VideoSourceTypeAdapter()).create()

        fun fromJson(json: String, gson: Gson = defaultGson): LayerTemplate =
            gson.fromJson(json, LayerTemplate::class.java)

        // A JSON null makes Gson return null, which becomes an empty list.
        fun listFromJson(json: String, gson: Gson = defaultGson): List<LayerTemplate> =
            gson.fromJson<List<LayerTemplate>>(json, object : TypeToken<List<LayerTemplate>>() {}.type) ?: emptyList()
    }
}
