/*
 * Whether a score is shown as a single or double score.
 */
package com.pridevia.app.overlaylayer.config

enum class ScoreMode {
    // 单比分
    MODE_SINGLE,
    // 双比分
    MODE_DOUBLE
}
