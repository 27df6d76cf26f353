package com.brararix.kmp.common

/** The screen measure that a fluid value follows: the smallest width, the height or the width. */
enum class DpQualifier { SMALL_WIDTH, HEIGHT, WIDTH }

/** The orientation an entry asks for. DEFAULT matches both. */
enum class Orientation { DEFAULT, PORTRAIT, LANDSCAPE }

/** How an entry turns the qualifier it resolves against. DEFAULT keeps the qualifier as given. */
enum class Inverter { DEFAULT }

/** The platform's UI mode types. */
enum class UiModeType { NORMAL, DESK, CAR, TELEVISION, APPLIANCE, WATCH, VR_HEADSET }

/** A qualifier threshold: the entry applies when the screen's measure of [type] is at least [value] dp. */
data class DpQualifierEntry(val type: DpQualifier, val value: Number)
