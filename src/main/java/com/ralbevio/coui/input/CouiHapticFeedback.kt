/*
 * Names the haptic effects input components request, each with its numeric code.
 */
package com.ralbevio.coui.input

/**
 * 输入组件使用的 COUI 触觉反馈常量。
 */
enum class CouiHapticFeedback(val code: Int) {
    Switch(302),
    ScrollEdge(307),
}
