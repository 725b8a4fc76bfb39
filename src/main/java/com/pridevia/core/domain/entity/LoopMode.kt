package com.pridevia.core.domain.entity

// How the app advances/loops media sources.
enum class LoopMode { SINGLE, LIST, SHUFFLE }
