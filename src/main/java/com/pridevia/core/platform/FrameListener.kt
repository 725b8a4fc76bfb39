/*
 * Declares a callback invoked with a frame's timestamp and duration as Long values.
 */
package com.pridevia.core.platform

interface FrameListener { fun onFrame(timestamp: Long, duration: Long) }
