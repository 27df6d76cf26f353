package com.brararix.kmp.compose.fluid

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.ScreenConfiguration
import com.brararix.kmp.core.currentScreenConfiguration
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/** A [DimenFluid] entry. A null UI mode or qualifier matches any screen. */
internal data class CustomDpEntry(
    val uiModeType: UiModeType? = null,
    val dpQualifierEntry: DpQualifierEntry? = null,
    val orientation: Orientation?,
    val customValue: Dp,
    val finalQualifierResolver: DpQualifier?,
    val priority: Int,
    val inverter: Inverter?
)

/** A [FluidSp] entry, with its own font scale flag. A null UI mode or qualifier matches any screen. */
internal data class CustomSpEntry(
    val uiModeType: UiModeType? = null,
    val dpQualifierEntry: DpQualifierEntry? = null,
    val orientation: Orientation,
    val customValue: Number,
    val finalQualifierResolver: DpQualifier?,
    val priority: Int,
    val inverter: Inverter,
    val fontScale: Boolean
)

/** The screen's measure for [type] in dp: the shorter side, the height or the width. */
internal fun getQualifierValue(type: DpQualifier, configuration: ScreenConfiguration): Float = when (type) {
    DpQualifier.SMALL_WIDTH -> min(configuration.screenWidthDp, configuration.screenHeightDp)
    DpQualifier.HEIGHT -> configuration.screenHeightDp
    DpQualifier.WIDTH -> configuration.screenWidthDp
}

// The reference screen: a value keeps its size where the qualifier measures 360 dp.
private const val REFERENCE_QUALIFIER_DP = 360f

/**
 * Scales [value] to the current screen, in dp: by the qualifier over 360 dp, then, with
 * [applyAspectRatio], by 1 + k * ln(aspect ratio / (16 / 9)), k being [customSensitivityK] or 0.1.
 * In multi-window mode the value is left as it is unless [ignoreMultiWindows] is set.
 */
@Composable
private fun scaleToScreen(
    value: Float,
    qualifier: DpQualifier,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Float {
    val configuration = currentScreenConfiguration()
    if (configuration.isInMultiWindowMode && !ignoreMultiWindows) return value
    // DEFAULT keeps the qualifier as given.
    val resolvedQualifier = when (inverter) {
        Inverter.DEFAULT -> qualifier
    }
    val scaled = value * getQualifierValue(resolvedQualifier, configuration) / REFERENCE_QUALIFIER_DP
    if (!applyAspectRatio) return scaled
    val w = configuration.screenWidthDp
    val h = configuration.screenHeightDp
    // Long side over short side, 1 when a side is zero or negative, as the callers compute it.
    val ar = if (w > 0f && h > 0f) max(w, h) / min(w, h) else 1f
    return scaled * (1f + (customSensitivityK ?: 0.1f) * ln(ar / (16f / 9f)))
}

@Composable
internal fun Float.toDynamicFluidDp(
    qualifier: DpQualifier,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Dp = scaleToScreen(this, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK).dp

@Composable
internal fun Float.toDynamicFluidPx(
    qualifier: DpQualifier,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Float = scaleToScreen(this, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK) * LocalDensity.current.density

/** In sp; without [fontScale] it is divided by the system font scale, which then does not enlarge it. */
@Composable
internal fun toDynamicFluidSp(
    value: Number,
    qualifier: DpQualifier,
    fontScale: Boolean,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): TextUnit {
    val scaled = scaleToScreen(value.toFloat(), qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    return if (fontScale) scaled.sp else (scaled / LocalDensity.current.fontScale).sp
}

/** In pixels, times the system font scale only with [fontScale]. */
@Composable
internal fun toDynamicFluidPx(
    value: Number,
    qualifier: DpQualifier,
    fontScale: Boolean,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Float {
    val density = LocalDensity.current
    val scaled = scaleToScreen(value.toFloat(), qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    return scaled * density.density * (if (fontScale) density.fontScale else 1f)
}
