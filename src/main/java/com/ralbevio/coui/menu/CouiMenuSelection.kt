/*
 * Holds menu press state as observable Compose state. restartIndicator and handoffPress both
 * dispose the old progress before replacing it, and both bump pressedIndicatorSession so each
 * press gets a new session. clear only disposes the progress and resets the indices.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.ralbevio.coui.effect.CouiStateProgress

class CouiMenuSelection {
    val pressedIndex: MutableState<Int?> = mutableStateOf<Int?>(null)
    val pressedIndicatorIndex: MutableState<Int?> = mutableStateOf<Int?>(null)
    val pressedIndicatorSession: MutableIntState = mutableIntStateOf(0)

    private val pressedIndicatorProgressState = mutableStateOf(CouiStateProgress())
    var pressedIndicatorProgress: CouiStateProgress
        get() = pressedIndicatorProgressState.value
        set(value) { pressedIndicatorProgressState.value = value }

    private val pressHandoffState = mutableStateOf(false)
    var pressHandoff: Boolean
        get() = pressHandoffState.value
        set(value) { pressHandoffState.value = value }

    fun restartIndicator() {
        pressedIndicatorProgress.dispose()
        pressedIndicatorProgress = CouiStateProgress()
        pressHandoff = false
        // The session is incremented even when the indices are unchanged, so observers can still
        // detect a new press.
        pressedIndicatorSession.intValue += 1
    }

    fun handoffPress(progress: Float) {
        pressedIndicatorProgress.dispose()
        pressedIndex.value = null
        // The press moves from an item to indicator slot 0, and the new progress is seeded with
        // the given value.
        pressedIndicatorIndex.value = 0
        pressedIndicatorProgress = CouiStateProgress(progress)
        pressHandoff = true
        pressedIndicatorSession.intValue += 1
    }

    fun clear() {
        pressedIndicatorProgress.dispose()
        pressedIndex.value = null
        pressedIndicatorIndex.value = null
    }
}
