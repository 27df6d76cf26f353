/*
 * Checks fluid dp and sp scaling by composing the accessors in an offscreen Compose scene and
 * comparing the floats they return. Each test builds a fluid value and passes a reader lambda to
 * hosted. hosted renders one frame at a chosen window size, density and font scale, declares a UI
 * mode or multi-window mode through LocalScreenConfiguration when asked, and returns what the
 * reader collected. assertNear then compares the lists, allowing 0.01. Expected numbers follow
 * value × qualifier / 360, times the density for pixels, with the font scale applied or divided
 * out depending on the accessor.
 */
package com.brararix.kmp.compose.fluid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.LocalScreenConfiguration
import com.brararix.kmp.core.ScreenConfiguration
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals

class FluidTest {

    /**
     * Hosts [read] in a window of [widthDp] by [heightDp], as Compose Desktop does, and returns what
     * it read. A UI mode or multi-window mode is declared through [LocalScreenConfiguration].
     */
    private fun hosted(
        widthDp: Int,
        heightDp: Int,
        uiModeType: UiModeType? = null,
        multiWindow: Boolean = false,
        density: Float = 2f,
        fontScale: Float = 1f,
        read: @Composable () -> List<Float>
    ): List<Float> {
        // A configuration is declared only when a UI mode or multi-window mode is requested.
        // Otherwise it stays null, so currentScreenConfiguration derives the dp size from the
        // window's pixels over the density, and both paths get exercised.
        val declared = if (uiModeType != null || multiWindow) {
            ScreenConfiguration(
                screenWidthDp = widthDp.toFloat(),
                screenHeightDp = heightDp.toFloat(),
                uiModeType = uiModeType ?: UiModeType.NORMAL,
                isInMultiWindowMode = multiWindow
            )
        } else null
        // The composition fills this during render, so it holds the reader's list only once render
        // has run.
        var values = emptyList<Float>()
        val scene = ImageComposeScene(
            // A scene needs a pixel at least; a declared zero side stays zero.
            width = (widthDp * density).toInt().coerceAtLeast(1),
            height = (heightDp * density).toInt().coerceAtLeast(1),
            density = Density(density, fontScale)
        ) {
            CompositionLocalProvider(LocalScreenConfiguration provides declared) { values = read() }
        }
        scene.render()
        scene.close()
        return values
    }

    private fun assertNear(expected: List<Float>, actual: List<Float>) {
        assertEquals(expected.size, actual.size, "got $actual")
        // Each pair must lie within 0.01, which absorbs float rounding in the ln factor and in the
        // divisions by 360 and by the font scale.
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 0.01f, "expected $expected, got $actual") }
    }

    // 1 + 0.1 * ln(2 / (16 / 9)): the default aspect-ratio factor of a 1:2 screen.
    private val factorAt2 = 1f + 0.1f * ln(2f / (16f / 9f))

    @Test
    fun dpAccessorsFollowTheWindowSizeAndDensity() {
        val fluid = 16.dp.fluid()
        val values = hosted(widthDp = 720, heightDp = 360, density = 1.5f) {
            listOf(fluid.fsdp.value, fluid.fhdp.value, fluid.fwdp.value, fluid.fsdpPx, fluid.fhdpPx, fluid.fwdpPx)
        }
        // At 720 by 360 the smallest width and the height are both 360, so 16 stays 16. The width
        // gives 16 × 720 / 360 = 32, and pixels multiply each by 1.5.
        assertNear(listOf(16f, 16f, 32f, 24f, 24f, 48f), values)
    }

    @Test
    fun dpScreenPicksTheEntryOfEachTier() {
        val fluid = 16.dp.fluid()
            .screen(orientation = Orientation.PORTRAIT, customValue = 12.dp)
            .screen(orientation = Orientation.LANDSCAPE, customValue = 40)
            .screen(type = DpQualifier.SMALL_WIDTH, value = 600, customValue = 30.dp)
            .screen(type = DpQualifier.SMALL_WIDTH, value = 400, customValue = 25, finalQualifierResolver = DpQualifier.HEIGHT)
            .screen(type = UiModeType.TELEVISION, customValue = 50.dp)
            .screen(type = UiModeType.WATCH, customValue = 8)
            .screen(uiModeType = UiModeType.TELEVISION, qualifierType = DpQualifier.WIDTH, qualifierValue = 1280, customValue = 70.dp)
            .screen(uiModeType = UiModeType.CAR, qualifierType = DpQualifier.HEIGHT, qualifierValue = 360, customValue = 60, orientation = Orientation.PORTRAIT)
        // The reader runs at the default density of 2, so every expected pixel value is twice its
        // dp value.
        val read: @Composable () -> List<Float> = { listOf(fluid.fsdp.value, fluid.fsdpPx) }
        // Tier 4, by orientation.
        assertNear(listOf(40f, 80f), hosted(720, 360, read = read))
        assertNear(listOf(12f, 24f), hosted(360, 720, read = read))
        // Tier 3: the largest threshold met, inclusive; the resolver picks the height.
        assertNear(listOf(50f, 100f), hosted(600, 1000, read = read))
        // The 400 threshold is met but 600 is not, and the entry's resolver scales 25 by the
        // height: 25 × 800 / 360 ≈ 55.6.
        assertNear(listOf(25f * 800f / 360f, 50f * 800f / 360f), hosted(400, 800, read = read))
        // Tier 2, by UI mode, Dp and Number.
        assertNear(listOf(100f, 200f), hosted(1000, 720, UiModeType.TELEVISION, read = read))
        assertNear(listOf(8f, 16f), hosted(360, 360, UiModeType.WATCH, read = read))
        // Tier 1: UI mode, threshold and orientation together.
        assertNear(listOf(140f, 280f), hosted(1280, 720, UiModeType.TELEVISION, read = read))
        // A car in portrait whose height of 800 meets the 360 threshold takes tier 1. Its 60
        // scales by the smallest width, 400, not by the height the threshold tested.
        assertNear(listOf(60f * 400f / 360f, 120f * 400f / 360f), hosted(400, 800, UiModeType.CAR, read = read))
    }

    @Test
    fun entryRulesFallThroughInOrder() {
        // Added out of order: the tiers are still tried from 1 to 4.
        val fluid = 16.dp.fluid()
            .screen(orientation = Orientation.DEFAULT, customValue = 10)
            .screen(type = DpQualifier.WIDTH, value = 500, customValue = 20)
            .screen(type = UiModeType.DESK, customValue = 30, orientation = Orientation.LANDSCAPE)
            .screen(uiModeType = UiModeType.DESK, qualifierType = DpQualifier.WIDTH, qualifierValue = 700, customValue = 40)
        val read: @Composable () -> List<Float> = { listOf(fluid.fwdp.value, fluid.fwdpPx) }
        // Expected values for an entry scaled by a width of 720: dp, and pixels at density 2,
        // written as 1440 / 360.
        val at360: (Float) -> List<Float> = { listOf(it * 720f / 360f, it * 1440f / 360f) }
        // The desk at width 720 meets the 700 threshold, so tier 1 gives 40 × 720 / 360 = 80 dp.
        assertNear(at360(40f), hosted(720, 400, UiModeType.DESK, read = read))
        // A threshold of 700 that the screen misses; then an orientation that does not match.
        assertNear(listOf(30f * 699f / 360f, 60f * 699f / 360f), hosted(699, 400, UiModeType.DESK, read = read))
        // In portrait the desk entry that wants landscape fails, so tier 3's width threshold of
        // 500 gives 20 × 699 / 360.
        assertNear(listOf(20f * 699f / 360f, 40f * 699f / 360f), hosted(699, 800, UiModeType.DESK, read = read))
        // Another UI mode skips tiers 1 and 2; below every threshold only tier 4 is left.
        assertNear(at360(20f), hosted(720, 400, UiModeType.CAR, read = read))
        // No UI mode is declared and 499 is under 500, so only the DEFAULT orientation entry is
        // left, and it matches either orientation.
        assertNear(listOf(10f * 499f / 360f, 20f * 499f / 360f), hosted(499, 400, read = read))
    }

    @Test
    fun dpAspectRatioAndMultiWindows() {
        val fluid = 16.dp.fluid()
        assertNear(
            listOf(16f * factorAt2, 32f * factorAt2, 16f * (1f + ln(1.125f)), 16f),
            hosted(360, 720) {
                // With k = 1 the factor is 1 + ln(2 / (16 / 9)) = 1 + ln(1.125). A later
                // aspectRatio(enable = false) switches the factor off again, leaving the plain 16.
                listOf(
                    fluid.aspectRatio().fsdp.value,
                    fluid.aspectRatio().fsdpPx,
                    fluid.aspectRatio(sensitivityK = 1f).fsdp.value,
                    fluid.aspectRatio(sensitivityK = 1f).aspectRatio(enable = false).fsdp.value
                )
            }
        )
        // A shared screen leaves the value unscaled unless it is ignored.
        assertNear(
            listOf(16f, 32f, 32f, 64f),
            hosted(720, 1440, multiWindow = true) {
                // Plain accessors return 16 dp and 32 px. Ignoring the shared screen scales by the
                // smallest width of 720, giving 32 dp and 64 px.
                listOf(fluid.fsdp.value, fluid.fsdpPx, fluid.ignoreMultiWindows().fsdp.value, fluid.ignoreMultiWindows().fsdpPx)
            }
        )
        // A zero side gives an aspect ratio of 1.
        assertNear(
            listOf(32f * (1f + 0.1f * ln(9f / 16f))),
            hosted(0, 720, UiModeType.NORMAL) { listOf(fluid.aspectRatio().fhdp.value) }
        )
    }

    @Test
    fun spAccessorsFollowTheFontScale() {
        val fluid = FluidSp(14)
        val values = hosted(720, 360, fontScale = 1.5f) {
            listOf(fluid.fssp.value, fluid.fhsp.value, fluid.fwsp.value, fluid.fsspPx, fluid.fhspPx, fluid.fwspPx)
        }
        // The sp accessors keep the font scale. The sp value is 14 (28 for the width of 720), and
        // pixels are 14 × 2 × 1.5 = 42.
        assertNear(listOf(14f, 14f, 28f, 42f, 42f, 84f), values)
    }

    @Test
    fun emAccessorsLeaveTheFontScaleOut() {
        val fluid = FluidSp(14)
        val values = hosted(720, 360, fontScale = 1.5f) {
            listOf(fluid.fsem.value, fluid.fhem.value, fluid.fwem.value, fluid.fsemPx, fluid.fhemPx, fluid.fwemPx)
        }
        // The em accessors divide the sp value by the font scale, 14 / 1.5. Their pixels are the
        // value times the density only: 14 × 2 = 28.
        assertNear(listOf(14f / 1.5f, 14f / 1.5f, 28f / 1.5f, 28f, 28f, 56f), values)
    }

    @Test
    fun spScreenAspectRatioAndMultiWindows() {
        val fluid = FluidSp(14)
            .screen(orientation = Orientation.LANDSCAPE, customValue = 18)
            .screen(type = DpQualifier.SMALL_WIDTH, value = 600, customValue = 20, fontScale = false)
            .screen(type = DpQualifier.SMALL_WIDTH, value = 400, customValue = 16)
            .screen(type = UiModeType.TELEVISION, customValue = 24, finalQualifierResolver = DpQualifier.HEIGHT)
            .screen(uiModeType = UiModeType.TELEVISION, qualifierType = DpQualifier.WIDTH, qualifierValue = 1000, customValue = 30)
        // fssp, fsspPx, fsem, fsemPx at density 2 and font scale 1.5.
        val read: @Composable () -> List<Float> = { listOf(fluid.fssp.value, fluid.fsspPx, fluid.fsem.value, fluid.fsemPx) }
        // Portrait with a smallest width of 360 is under both thresholds and not landscape, so the
        // base 14 applies.
        assertNear(listOf(14f, 42f, 14f / 1.5f, 28f), hosted(360, 720, fontScale = 1.5f, read = read))
        // Landscape 720 by 360 takes 18. Its em is 18 / 1.5 = 12, and its em pixels are 18 × 2 =
        // 36.
        assertNear(listOf(18f, 54f, 12f, 36f), hosted(720, 360, fontScale = 1.5f, read = read))
        // Tier 1 wants a television: tier 3 wins, with the entry's own fontScale = false.
        val sw600 = 20f * 600f / 360f
        // The entry scales 20 × 600 / 360 ≈ 33.3. Because it sets fontScale = false, its sp
        // results equal the em ones: 33.3 / 1.5 and 33.3 × 2.
        assertNear(listOf(sw600 / 1.5f, sw600 * 2f, sw600 / 1.5f, sw600 * 2f), hosted(1000, 600, fontScale = 1.5f, read = read))
        // Width 960 misses the television threshold of 1000, so tier 2 applies and its resolver
        // scales 24 by the height: 24 × 540 / 360 = 36, in pixels 36 × 2 × 1.5 = 108.
        assertNear(listOf(36f, 108f, 24f, 72f), hosted(960, 540, UiModeType.TELEVISION, fontScale = 1.5f, read = read))
        // Width 1280 meets the threshold, and 30 scales by the smallest width of 720 to 60. That
        // gives 180 in pixels, 40 as em and 120 as em pixels.
        assertNear(listOf(60f, 180f, 40f, 120f), hosted(1280, 720, UiModeType.TELEVISION, fontScale = 1.5f, read = read))

        // A fresh value with no entries, so the aspect-ratio and multi-window checks see only the
        // base 14.
        val base = FluidSp(14)
        assertNear(
            listOf(14f * factorAt2, 28f * factorAt2),
            hosted(360, 720) { listOf(base.aspectRatio().fssp.value, base.aspectRatio().fsemPx) }
        )
        assertNear(
            listOf(14f, 28f, 28f, 56f),
            hosted(720, 1440, multiWindow = true) {
                // Multi-window leaves 14 and its em pixels of 28. Ignoring it scales by the
                // smallest width of 720, which doubles both.
                listOf(base.fssp.value, base.fsemPx, base.ignoreMultiWindows().fssp.value, base.ignoreMultiWindows().fsemPx)
            }
        )
    }
}
