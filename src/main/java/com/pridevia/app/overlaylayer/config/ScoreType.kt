/*
 * Enumerates the score overlay kinds; basketball migration checks for TYPE_BASKETBALL.
 */
package com.pridevia.app.overlaylayer.config

enum class ScoreType {
    TYPE_DEFALUT,
    TYPE_SOCCER,
    TYPE_BASKETBALL,
    TYPE_BADMINTON,
    TYPE_BILLIARD,
    TYPE_TENNIS,
    TYPE_BASEBALL,
    TYPE_GOFISH,
    TYPE_SCOREBOARD,
    TYPE_COMMON,
    TYPE_COUNT,
}
