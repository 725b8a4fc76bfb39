package com.pridevia.core.domain.entity

// Rotation in 90° steps.
enum class Rotation(val degrees: Int) {
    /**
     * These degree values are the only rotations StreamConfig accepts.
     */
    R0(0), R90(90), R180(180), R270(270);

    // Cycle to the next 90° step; wraps 270 -> 0.
    fun next(): Rotation = when (this) {
        R0 -> R90
        R90 -> R180
        R180 -> R270
        R270 -> R0
    }
}
