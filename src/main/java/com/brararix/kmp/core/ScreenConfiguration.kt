package com.brararix.kmp.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import com.brararix.kmp.common.UiModeType

/**
 * What the fluid code reads of the screen: its size in dp, the orientation (1 = portrait,
 * 2 = landscape), the UI mode type and whether the app shares the screen with others.
 */
data class ScreenConfiguration(
    val screenWidthDp: Float,
    val screenHeightDp: Float,
    val orientation: Int = if (screenWidthDp > screenHeightDp) 2 else 1,
    val uiModeType: UiModeType = UiModeType.NORMAL,
    val isInMultiWindowMode: Boolean = false
)

/**
 * A desktop window reports neither a UI mode nor a multi-window mode, so the app declares them
 * here. When null, the configuration is built from the window's size.
 */
val LocalScreenConfiguration = staticCompositionLocalOf<ScreenConfiguration?> { null }

/** The window that hosts the composition. */
@Composable
fun localBraraRixContext(): WindowInfo = LocalWindowInfo.current

/** The declared configuration, else one built from the window's size in dp. */
@Composable
fun currentScreenConfiguration(): ScreenConfiguration {
    LocalScreenConfiguration.current?.let { return it }
    val size = localBraraRixContext().containerSize
    val density = LocalDensity.current.density
    return ScreenConfiguration(screenWidthDp = size.width / density, screenHeightDp = size.height / density)
}

/** The current configuration's UI mode type. */
val currentUiModeType: UiModeType
    @Composable get() = currentScreenConfiguration().uiModeType

/** A remember key that is equal exactly when all four values are. */
fun scaledEntryRememberStamp(
    uiModeOrdinal: Int,
    configuration: ScreenConfiguration,
    aspectRatio: Float,
    ignoreMultiWindows: Boolean
): Any = listOf(uiModeOrdinal, configuration, aspectRatio, ignoreMultiWindows)
