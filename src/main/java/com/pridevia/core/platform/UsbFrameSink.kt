package com.pridevia.core.platform

/**
 * A frame sink used by USB camera frame consumers.
 */
interface UsbFrameSink {
    /**
     * frame is typed Any, so each sink must cast it to the type it expects.
     */
    fun onFrame(frame: Any, timestampNs: Long)
}
