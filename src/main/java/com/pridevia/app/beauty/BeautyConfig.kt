/*
 * Holds the beauty settings: four intensities, a master switch, a switch per camera source and a
 * compare flag; effective() is true only when enabled is on, at least one intensity is above 0 and
 * compare is off.
 */
package com.pridevia.app.beauty

class BeautyConfig {
    /** 美颜效果总开关 */
    var enabled: Boolean = false

    /** 磨皮强度 */
    var smooth: Int = 0

    /** 美白强度 */
    var whiten: Int = 0

    /** 红润强度 */
    var redden: Int = 0

    /** 清晰度 */
    var sharpen: Int = 0

    var cameraEnabled: Boolean = true
    var usbEnabled: Boolean = true
    var actionEnabled: Boolean = true

    fun effective(): Boolean = enabled && hasEffect() && !compare

    fun hasEffect(): Boolean = smooth > 0 || whiten > 0 || redden > 0 || sharpen > 0

    var compare: Boolean = false

    /**
     * Clears only the four intensities; enabled, compare and the three source switches keep their
     * values.
     */
    fun reset() {
        smooth = 0
        whiten = 0
        redden = 0
        sharpen = 0
    }
}
