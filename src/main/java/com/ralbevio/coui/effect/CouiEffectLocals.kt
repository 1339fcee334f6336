package com.ralbevio.coui.effect

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Contour glow switch; enabled by default. */
val LocalCouiContourGlowEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
