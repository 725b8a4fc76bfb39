/*
 * The two overlay kinds, image layers and text layers.
 */
package com.pridevia.app.overlaylayer.config

/**
 * 浮层类型
 */
enum class LayerType {
    TYPE_IMAGE,TYPE_TEXT
}
