/*
 * Builds a screen-dependent Dp value from a base size plus optional per-screen overrides, and
 * resolves it inside composition. Each builder call returns a new immutable instance, so calls can
 * be chained from Dp.fluid(). The screen overloads add entries with a fixed priority from 1 to 4,
 * and reorderEntries keeps the list sorted. At read time, resolve or resolvePx picks the first
 * entry that matches the current UI mode, orientation and qualifier size. It then hands the chosen
 * value, qualifier and inverter to the fluid conversion together with the multi-window and
 * aspect-ratio flags.
 */
package com.brararix.kmp.compose.fluid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType
import com.brararix.kmp.core.localBraraRixContext
import com.brararix.kmp.core.scaledEntryRememberStamp
import kotlin.math.max
import kotlin.math.min

// region --- DimenFluid (O Motor Fluido) ---
@Stable
class DimenFluid private constructor(
    private val initialBaseDp: Float,
    private val sortedCustomEntries: List<CustomDpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null
) {

    /**
     * The starting point has no overrides, the multi-window and aspect-ratio flags off, and no
     * custom sensitivity, so every read falls back to the base value.
     */
    internal constructor(initialBaseDp: Dp) : this(
        initialBaseDp = initialBaseDp.value,
        sortedCustomEntries = emptyList(),
        ignoreMultiWindows = false,
        applyAspectRatio = false,
        customSensitivityK = null
    )

    /** Retorna uma cópia com a flag ignoreMultiWindows definida. */
    fun ignoreMultiWindows(ignore: Boolean = true): DimenFluid {
        // Only the flag changes; the override list and the other settings carry over into the
        // copy.
        return DimenFluid(initialBaseDp, sortedCustomEntries, ignore, applyAspectRatio, customSensitivityK)
    }

    /** Retorna uma cópia com o ajuste por proporção de tela ativado ou desativado e a sensibilidade opcional. */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): DimenFluid {
        // sensitivityK always replaces the stored sensitivity, so calling aspectRatio() without it
        // clears a value set by an earlier call.
        return DimenFluid(initialBaseDp, sortedCustomEntries, ignoreMultiWindows, enable, sensitivityK)
    }

    // Ordena por prioridade crescente e, dentro da mesma prioridade, pelo maior valor de qualificador primeiro.
    private fun reorderEntries(newEntry: CustomDpEntry): List<CustomDpEntry> {
        // Duplicates are kept, and sortedWith is stable, so entries with equal keys stay in the
        // order they were added. Entries without a qualifier sort as if their value were 0. For
        // example, priority-1 entries with values 360 and 600 end up as 600 then 360, so the
        // larger threshold is tested first.
        val currentList = this.sortedCustomEntries + newEntry
        return currentList.sortedWith(
            compareBy<CustomDpEntry> { it.priority }
                .thenByDescending { it.dpQualifierEntry?.value?.toFloat() ?: 0f }
        )
    }

    /**
     * These are priority-1 entries: they need a matching UI mode, a qualifier size at or above
     * qualifierValue, and a matching orientation.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        orientation: Orientation? = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            uiModeType = uiModeType,
            dpQualifierEntry = DpQualifierEntry(qualifierType, qualifierValue),
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 1,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * This does the same as the Dp overload but converts the Number through toFloat().dp. Note
     * that finalQualifierResolver comes before orientation here, so positional arguments bind
     * differently than in the Dp version.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            uiModeType = uiModeType,
            dpQualifierEntry = DpQualifierEntry(qualifierType, qualifierValue),
            orientation = orientation,
            customValue = customValue.toFloat().dp,
            finalQualifierResolver = finalQualifierResolver,
            priority = 1,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * These are priority-2 entries: they check the UI mode and orientation but ignore screen size.
     */
    fun screen(
        type: UiModeType,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            uiModeType = type,
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 2,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * This does the same as the Dp overload, with the Number converted through toFloat().dp.
     */
    fun screen(
        type: UiModeType,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            uiModeType = type,
            orientation = orientation,
            customValue = customValue.toFloat().dp,
            finalQualifierResolver = finalQualifierResolver,
            priority = 2,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * These are priority-3 entries: they need a qualifier size threshold and orientation, and
     * match any UI mode.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            dpQualifierEntry = DpQualifierEntry(type, value),
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 3,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * This does the same as the Dp overload, with the Number converted through toFloat().dp.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            dpQualifierEntry = DpQualifierEntry(type, value),
            orientation = orientation,
            customValue = customValue.toFloat().dp,
            finalQualifierResolver = finalQualifierResolver,
            priority = 3,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * These are priority-4 entries: they check orientation only. Orientation.DEFAULT falls into
     * the else branch of the matcher in resolve, so it matches every screen.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 4,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenFluid {
        val newEntry = CustomDpEntry(
            orientation = orientation,
            customValue = customValue.toFloat().dp,
            finalQualifierResolver = finalQualifierResolver,
            priority = 4,
            inverter = inverter
        )
        return DimenFluid(initialBaseDp, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    // Resolve o Dp fluido a partir da primeira entrada personalizada que corresponde à tela atual.
    @Composable
    private fun resolve(qualifier: DpQualifier): Dp {
        localBraraRixContext()
        val configuration = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        
        // 2 = paisagem, 1 = retrato
        val isLandscape = configuration.orientation == 2
        val isPortrait = configuration.orientation == 1
        
        val screenWidth = configuration.screenWidthDp
        val screenHeight = configuration.screenHeightDp
        // The ratio is long side over short side and does not depend on orientation. For example,
        // 360x800 and 800x360 both give about 2.22. If either side is zero, the ratio falls back
        // to 1 instead of dividing by zero.
        val screenAspectRatio = if (screenWidth > 0f && screenHeight > 0f) max(screenWidth, screenHeight) / min(screenWidth, screenHeight) else 1f
        val entryStamp = scaledEntryRememberStamp(uiModeType.ordinal, configuration, screenAspectRatio, ignoreMultiWindows)

        // 'remember' evita recalcular a busca enquanto o contexto e a lista não mudam.
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            // firstOrNull on the sorted list means a lower priority number always wins, and within
            // priorities 1 and 3 the largest threshold the screen meets wins. For example, with
            // smallest-width entries of 600 and 360 and a screen at 411, 600 fails and 360 is
            // chosen.
            sortedCustomEntries.firstOrNull { entry ->
            val dp = entry.dpQualifierEntry
            // A null UI mode on an entry matches any current mode.
            val matchesUi = entry.uiModeType == null || entry.uiModeType == uiModeType
            val matchesOrientation = when (entry.orientation) {
                Orientation.LANDSCAPE -> isLandscape
                Orientation.PORTRAIT -> isPortrait
                else -> true
            }

            if (dp != null) {
                val dpValue = getQualifierValue(dp.type, configuration)
                // The comparison is inclusive, so a screen measuring exactly 600 matches an entry
                // of 600.
                val currentSizeExceedsEntry = dpValue >= dp.value.toFloat()
                
                // Hierarquia 1: UiType + medida mínima do qualificador + Orientation
                val condition1 = entry.priority == 1 && matchesUi && currentSizeExceedsEntry && matchesOrientation
                // Hierarquia 3: Desconsiderando UI, apenas medida mínima do qualificador e Orientation
                val condition3 = entry.priority == 3 && currentSizeExceedsEntry && matchesOrientation
                
                // Only priorities 1 and 3 can match in this branch. Priority 1 also requires the
                // UI mode, while priority 3 does not.
                condition1 || condition3
            } else {
                // Hierarquia baseada em dimens Qualifier ausente
                // Hierarquia 2: Desconsiderando dpValue mas validando matchers de uiModeType e Orientation
                val condition2 = entry.priority == 2 && matchesUi && matchesOrientation
                // Hierarquia 4: Validação puramente de Orientation
                val condition4 = entry.priority == 4 && matchesOrientation
                
                // Only priorities 2 and 4 can match when the entry has no qualifier.
                condition2 || condition4
            }
        }
            } // Fecha a lambda do remember(entryStamp, sortedCustomEntries)

        // When no entry matches, the base value is used with the getter's qualifier and
        // Inverter.DEFAULT.
        val dpToUse = foundEntry?.customValue?.value ?: this.initialBaseDp
        // An entry's finalQualifierResolver overrides the qualifier passed in by the getter, so an
        // entry can switch, for example, from smallest width to height.
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT

        // The instance-wide flags and sensitivity apply whether or not an entry matched.
        return dpToUse.toDynamicFluidDp(finalQualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    // Mesma resolução de resolve, mas com o resultado em pixels.
    @Composable
    private fun resolvePx(qualifier: DpQualifier): Float {
        // The matching logic duplicates resolve, so any change to the matching rules has to be
        // made in both functions or Dp and pixel reads will disagree.
        localBraraRixContext()
        val configuration = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        
        // 2 = paisagem, 1 = retrato
        val isLandscape = configuration.orientation == 2
        val isPortrait = configuration.orientation == 1
        
        val screenWidth = configuration.screenWidthDp
        val screenHeight = configuration.screenHeightDp
        val screenAspectRatio = if (screenWidth > 0f && screenHeight > 0f) max(screenWidth, screenHeight) / min(screenWidth, screenHeight) else 1f
        val entryStamp = scaledEntryRememberStamp(uiModeType.ordinal, configuration, screenAspectRatio, ignoreMultiWindows)

        // Like resolve, this caches the matching entry per stamp and entry list.
        val foundEntry = remember(entryStamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { entry ->
            val dp = entry.dpQualifierEntry
            val matchesUi = entry.uiModeType == null || entry.uiModeType == uiModeType
            val matchesOrientation = when (entry.orientation) {
                Orientation.LANDSCAPE -> isLandscape
                Orientation.PORTRAIT -> isPortrait
                else -> true
            }

            if (dp != null) {
                val dpValue = getQualifierValue(dp.type, configuration)
                val currentSizeExceedsEntry = dpValue >= dp.value.toFloat()
                
                val condition1 = entry.priority == 1 && matchesUi && currentSizeExceedsEntry && matchesOrientation
                val condition3 = entry.priority == 3 && currentSizeExceedsEntry && matchesOrientation
                
                condition1 || condition3
            } else {
                val condition2 = entry.priority == 2 && matchesUi && matchesOrientation
                val condition4 = entry.priority == 4 && matchesOrientation
                
                condition2 || condition4
            }
        }
            } // Fecha a lambda do remember(entryStamp, sortedCustomEntries)

        // The fallbacks are the same as in resolve: base value, caller's qualifier and
        // Inverter.DEFAULT.
        val dpToUse = foundEntry?.customValue?.value ?: this.initialBaseDp
        val finalQualifier = foundEntry?.finalQualifierResolver ?: qualifier
        val inverter = foundEntry?.inverter ?: Inverter.DEFAULT

        // Only the final conversion differs from resolve; it returns pixels as a Float instead of
        // a Dp.
        return dpToUse.toDynamicFluidPx(finalQualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Each getter runs a fresh resolution on every read. fsdp uses smallest width, fhdp uses
     * height and fwdp uses width, and JvmName pins the JVM getter names.
     */
    @get:Composable
    @get:JvmName("getFsdp")
    val fsdp: Dp get() = resolve(DpQualifier.SMALL_WIDTH)
    @get:Composable
    @get:JvmName("getFhdp")
    val fhdp: Dp get() = resolve(DpQualifier.HEIGHT)
    @get:Composable
    @get:JvmName("getFwdp")
    val fwdp: Dp get() = resolve(DpQualifier.WIDTH)

    /**
     * These are the pixel counterparts of the three Dp getters, using the same qualifier for each.
     */
    @get:Composable
    @get:JvmName("getFsdpPx")
    val fsdpPx: Float get() = resolvePx(DpQualifier.SMALL_WIDTH)
    @get:Composable
    @get:JvmName("getFhdpPx")
    val fhdpPx: Float get() = resolvePx(DpQualifier.HEIGHT)
    @get:Composable
    @get:JvmName("getFwdpPx")
    val fwdpPx: Float get() = resolvePx(DpQualifier.WIDTH)
}

/** Cria um [DimenFluid] a partir deste Dp; é o início público, já que o construtor é interno. */
fun Dp.fluid(): DimenFluid = DimenFluid(this)
// endregion
