/*
 * Fixed frame sizes, each naming its pixel width and height.
 */
package com.pridevia.core.domain.entity

enum class Resolution(val width: Int, val height: Int) {
    R480(640, 480),
    R720(1280, 720),
    R1080(1920, 1080),
    R2160(3840, 2160),
}
