/*
 * Picks a font size for the current screen. An immutable builder holds a base value and a list of
 * override entries that stays sorted, and each builder call returns a new instance with one
 * setting changed or one entry added. The composable getters then read the current screen
 * configuration and UI mode. They take the first entry whose conditions hold, or fall back to the
 * base value, and pass the chosen value, qualifier, font-scale flag and inverter to
 * toDynamicFluidSp or toDynamicFluidPx. The entry lookup is cached with remember, keyed on a
 * configuration stamp and on the entry list.
 */
package com.brararix.kmp.compose.fluid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType
import com.brararix.kmp.core.scaledEntryRememberStamp
import kotlin.jvm.JvmName

/**
 * Holds no mutable state, so one instance can be shared and reused across recompositions. The
 * primary constructor is private, so instances come only from the one-argument constructor and the
 * builder methods, which copy every field forward.
 */
@Stable
class FluidSp private constructor(
    private val initialBaseValue: Number,
    private val defaultFontScale: Boolean = true,
    private val sortedCustomEntries: List<CustomSpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null
) {
    /**
     * Starts with font scaling on, no override entries, multi-window handling on, and no
     * aspect-ratio adjustment or sensitivity.
     */
    constructor(initialBaseValue: Number) : this(
        initialBaseValue = initialBaseValue,
        defaultFontScale = true,
        sortedCustomEntries = emptyList(),
        ignoreMultiWindows = false,
        applyAspectRatio = false,
        customSensitivityK = null
    )

    /**
     * The flag feeds both the remember stamp and the final conversion, so it can change which
     * entry is cached as well as the computed size.
     */
    fun ignoreMultiWindows(ignore: Boolean = true): FluidSp = FluidSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignore, applyAspectRatio, customSensitivityK)
    /**
     * Both fields are replaced together, so calling this without sensitivityK resets any earlier
     * custom sensitivity to null.
     */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): FluidSp = FluidSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignoreMultiWindows, enable, sensitivityK)

    // Entries sorted by ascending priority, then by descending qualifier value.
    private fun reorderEntries(newEntry: CustomSpEntry): List<CustomSpEntry> {
        // The list is re-sorted on every add. Among entries of equal priority the larger threshold
        // comes first, so the most specific match wins: with width entries at 840 and 600 and a
        // width of 700, 840 fails and 600 is chosen. Entries without a qualifier sort as 0. The
        // sort is stable, so exact ties keep insertion order and the earlier entry wins.
        return (this.sortedCustomEntries + newEntry)
            .sortedWith(compareBy<CustomSpEntry> { it.priority }
                .thenByDescending { it.dpQualifierEntry?.value?.toFloat() ?: 0f })
    }

    /**
     * Adds a priority-1 entry, the most specific kind, which matches only when the UI mode, the
     * qualifier threshold and the orientation all hold.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): FluidSp {
        val e = CustomSpEntry(uiModeType, DpQualifierEntry(qualifierType, qualifierValue), orientation, customValue, finalQualifierResolver, 1, inverter, fontScale)
        return FluidSp(initialBaseValue, defaultFontScale, reorderEntries(e), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Adds a priority-2 entry that matches on UI mode and orientation, whatever the screen
     * dimensions.
     */
    fun screen(
        type: UiModeType,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): FluidSp {
        val e = CustomSpEntry(uiModeType = type, orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 2, inverter = inverter, fontScale = fontScale)
        return FluidSp(initialBaseValue, defaultFontScale, reorderEntries(e), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Adds a priority-3 entry that matches on the qualifier threshold and orientation in any UI
     * mode.
     */
    fun screen(
        type: DpQualifier, value: Int, customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): FluidSp {
        val e = CustomSpEntry(dpQualifierEntry = DpQualifierEntry(type, value), orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 3, inverter = inverter, fontScale = fontScale)
        return FluidSp(initialBaseValue, defaultFontScale, reorderEntries(e), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Adds a priority-4 entry, the least specific kind. With the default orientation it matches
     * every configuration, so it replaces initialBaseValue as the fallback. Because orientation
     * comes first and has a default, customValue must be passed by name to skip orientation.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): FluidSp {
        val e = CustomSpEntry(orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 4, inverter = inverter, fontScale = fontScale)
        return FluidSp(initialBaseValue, defaultFontScale, reorderEntries(e), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Every getter funnels into one of four resolvers, which share the same matching logic, so a
     * change to the rules must be repeated in all four.
     */
    @Composable
    private fun resolve(qualifier: DpQualifier): TextUnit {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        // Ratio of the long side to the short side, so it is at least 1 in either orientation: 411
        // by 891 gives about 2.17. A zero dimension yields 1 rather than a division by zero.
        val ar = if (w > 0f && h > 0f) maxOf(w, h) / minOf(w, h) else 1f
        // The cached lookup is recomputed only when this stamp or the entry list changes, not on
        // every recomposition.
        val entryStamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            // Entries are sorted by priority, so the first hit is the most specific rule: any
            // matching priority-1 entry beats every priority-2 entry, and so on.
            sortedCustomEntries.firstOrNull { e ->
                val q = e.dpQualifierEntry
                // An entry with no UI mode accepts any mode.
                val modeOk = e.uiModeType == null || e.uiModeType == uiMode
                // DEFAULT orientation also accepts orientation codes other than 1 and 2.
                val orientOk = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }
                // Each priority is tied to one shape of entry, with or without a qualifier,
                // mirroring how the builder methods create them.
                if (q != null) {
                    // The threshold is inclusive: an entry at 600 matches a current qualifier
                    // value of exactly 600.
                    val qualifierOk = getQualifierValue(q.type, config) >= q.value.toFloat()
                    (e.priority == 1 && modeOk && qualifierOk && orientOk) ||
                        (e.priority == 3 && qualifierOk && orientOk)
                } else {
                    (e.priority == 2 && modeOk && orientOk) ||
                        (e.priority == 4 && orientOk)
                }
            }
        }
        // With no match, this uses the base value, the getter's own qualifier, the builder's
        // font-scale default and the default inverter.
        val valueToUse = foundEntry?.customValue ?: initialBaseValue
        // An entry's resolver can switch the axis, so a width getter can end up scaling by height
        // for that entry.
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        // An entry's fontScale is taken from the builder default when the entry is created, so
        // later instances keep the value each entry was built with.
        val finalFontScale = if (foundEntry != null) foundEntry.fontScale else defaultFontScale
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT

        return toDynamicFluidSp(valueToUse, finalQualifier, finalFontScale, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Same selection as resolve, but returns a Float from toDynamicFluidPx instead of a TextUnit.
     */
    @Composable
    private fun resolvePx(qualifier: DpQualifier): Float {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) maxOf(w, h) / minOf(w, h) else 1f
        val entryStamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { e ->
                val q = e.dpQualifierEntry
                val modeOk = e.uiModeType == null || e.uiModeType == uiMode
                val orientOk = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }
                if (q != null) {
                    val qualifierOk = getQualifierValue(q.type, config) >= q.value.toFloat()
                    (e.priority == 1 && modeOk && qualifierOk && orientOk) ||
                        (e.priority == 3 && qualifierOk && orientOk)
                } else {
                    (e.priority == 2 && modeOk && orientOk) ||
                        (e.priority == 4 && orientOk)
                }
            }
        }
        val valueToUse = foundEntry?.customValue ?: initialBaseValue
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        val finalFontScale = if (foundEntry != null) foundEntry.fontScale else defaultFontScale
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT
        return toDynamicFluidPx(valueToUse, finalQualifier, finalFontScale, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Same selection as resolve, but ignores both the entry's font-scale flag and the builder
     * default.
     */
    @Composable
    private fun resolveNoFontScale(qualifier: DpQualifier): TextUnit {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) maxOf(w, h) / minOf(w, h) else 1f
        val entryStamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { e ->
                val q = e.dpQualifierEntry
                val modeOk = e.uiModeType == null || e.uiModeType == uiMode
                val orientOk = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }
                if (q != null) {
                    val qualifierOk = getQualifierValue(q.type, config) >= q.value.toFloat()
                    (e.priority == 1 && modeOk && qualifierOk && orientOk) || (e.priority == 3 && qualifierOk && orientOk)
                } else {
                    (e.priority == 2 && modeOk && orientOk) || (e.priority == 4 && orientOk)
                }
            }
        }

        val valueToUse = foundEntry?.customValue ?: initialBaseValue
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT
        
        // Always passes false, so system font scaling never affects this result.
        return toDynamicFluidSp(valueToUse, finalQualifier, false, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Float counterpart of resolveNoFontScale, also with font scaling forced off.
     */
    @Composable
    private fun resolveNoFontScalePx(qualifier: DpQualifier): Float {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) maxOf(w, h) / minOf(w, h) else 1f
        val entryStamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { e ->
                val q = e.dpQualifierEntry
                val modeOk = e.uiModeType == null || e.uiModeType == uiMode
                val orientOk = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }
                if (q != null) {
                    val qualifierOk = getQualifierValue(q.type, config) >= q.value.toFloat()
                    (e.priority == 1 && modeOk && qualifierOk && orientOk) || (e.priority == 3 && qualifierOk && orientOk)
                } else {
                    (e.priority == 2 && modeOk && orientOk) || (e.priority == 4 && orientOk)
                }
            }
        }
        val valueToUse = foundEntry?.customValue ?: initialBaseValue
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT
        
        return toDynamicFluidPx(valueToUse, finalQualifier, false, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * These getters read composition locals, so they must be called during composition. JvmName
     * fixes the getter names seen from Java, and each group uses smallest width, height and width
     * as the default axis.
     */
    @get:JvmName("getFssp")
    val fssp: TextUnit @Composable get() = resolve(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getFhsp")
    val fhsp: TextUnit @Composable get() = resolve(DpQualifier.HEIGHT)
    @get:JvmName("getFwsp")
    val fwsp: TextUnit @Composable get() = resolve(DpQualifier.WIDTH)

    /**
     * The em group uses the same lookup as the sp group with font scaling forced off.
     */
    @get:JvmName("getFsem")
    val fsem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getFhem")
    val fhem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.HEIGHT)
    @get:JvmName("getFwem")
    val fwem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.WIDTH)

    /**
     * Float results of the sp group, with font scaling following the matched entry or the builder
     * default.
     */
    @get:JvmName("getFsspPx")
    val fsspPx: Float @Composable get() = resolvePx(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getFhspPx")
    val fhspPx: Float @Composable get() = resolvePx(DpQualifier.HEIGHT)
    @get:JvmName("getFwspPx")
    val fwspPx: Float @Composable get() = resolvePx(DpQualifier.WIDTH)

    /**
     * Float results with font scaling forced off.
     */
    @get:JvmName("getFsemPx")
    val fsemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getFhemPx")
    val fhemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.HEIGHT)
    @get:JvmName("getFwemPx")
    val fwemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.WIDTH)
}
