package com.pridevia.core.domain.entity

// Streaming protocol.
enum class StreamProtocol { RTMP, RTSP, SRT }
