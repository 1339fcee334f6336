/*
 * Runtime (AGSL) shaders: on Android these are the platform's RuntimeShader, available from API 33.
 * Callers check isRuntimeShaderSupported() before they create one, and draw it through asBrush().
 */
package io.github.dortalor.coui.kmp.shader

import android.os.Build
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ShaderBrush

typealias RuntimeShader = android.graphics.RuntimeShader

fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

fun RuntimeShader.asBrush(): Brush = ShaderBrush(this)
