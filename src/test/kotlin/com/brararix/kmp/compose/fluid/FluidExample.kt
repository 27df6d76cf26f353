package com.brararix.kmp.compose.fluid

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.LocalScreenConfiguration
import com.brararix.kmp.core.ScreenConfiguration

/**
 * The README's example: hosts the library in a window of the given width and height in dp, at
 * density 2, and prints what it resolves. A third argument declares a UI mode, such as TELEVISION.
 *
 * mvn -q test-compile exec:java -Dexec.args="411 891 TELEVISION"
 */
fun main(args: Array<String>) {
    val widthDp = args[0].toInt()
    val heightDp = args[1].toInt()
    val declared = args.getOrNull(2)?.let {
        ScreenConfiguration(screenWidthDp = widthDp.toFloat(), screenHeightDp = heightDp.toFloat(), uiModeType = UiModeType.valueOf(it))
    }
    val dimen = 16.dp.fluid()
    // One entry a tier: a television of 1280 dp and wider, any television, 600 dp and up, landscape.
    val sp = FluidSp(14)
        .screen(uiModeType = UiModeType.TELEVISION, qualifierType = DpQualifier.WIDTH, qualifierValue = 1280, customValue = 24)
        .screen(type = UiModeType.TELEVISION, customValue = 20)
        .screen(type = DpQualifier.SMALL_WIDTH, value = 600, customValue = 18)
        .screen(orientation = Orientation.LANDSCAPE, customValue = 12)
    val scene = ImageComposeScene(width = widthDp * 2, height = heightDp * 2, density = Density(2f)) {
        CompositionLocalProvider(LocalScreenConfiguration provides declared) {
            println("fsdp   = ${dimen.fsdp}")
            println("fhdp   = ${dimen.fhdp}")
            println("fwdp   = ${dimen.fwdp}")
            println("fsdpPx = ${dimen.fsdpPx}")
            println("fssp   = ${sp.fssp}")
            println("fsem   = ${sp.fsem}")
            println("fsspPx = ${sp.fsspPx}")
        }
    }
    scene.render()
    scene.close()
}
