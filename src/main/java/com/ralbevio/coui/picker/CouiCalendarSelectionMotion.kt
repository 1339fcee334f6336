/*
 * Drives a calendar day-selection animation as Compose state. update switches the selected date at
 * once and animates enter from 0 to 1 over 280 ms. When the previous date is in the same month,
 * that date is kept as oldDate while exit fades from 1 to 0 over 150 ms, and it is then cleared.
 * Each call bumps a generation counter and cancels the prior job, so stale animation frames stop
 * writing state. dispose does the same for teardown.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CouiCalendarSelectionMotion(
    private val scope: CoroutineScope,
    initial: LocalDate,
) {
    var selectedDate by mutableStateOf(initial)
        private set
    /**
     * Non-null only while a same-month exit animation is pending or running.
     */
    var oldDate by mutableStateOf<LocalDate?>(null)
        private set
    /**
     * Enter progress from 0 to 1, where 1 means fully shown; it rests at 1 when not animating.
     */
    var enter by mutableFloatStateOf(1f)
        private set
    var exit by mutableFloatStateOf(0f)
        private set

    /**
     * Incremented by every update and dispose; an animation writes state only while its captured
     * token still matches.
     */
    private var generation = 0L
    private var currentJob: Job? = null

    fun update(date: LocalDate, animate: Boolean) {
        val exitDate = selectedDate
        generation++
        val token = generation
        currentJob?.cancel()
        currentJob = null
        // Example: going from March 3 to March 9 with animation makes March 3 exit, while going to
        // April 1 or reselecting March 3 gives no exit.
        val shouldExit = animate &&
            exitDate != date &&
            YearMonth.from(exitDate) == YearMonth.from(date)
        val oldDateAfterSwitch = if (shouldExit) exitDate else null
        // Writes all four values in one snapshot so readers never see the new date paired with
        // stale progress values.
        Snapshot.withMutableSnapshot {
            oldDate = oldDateAfterSwitch
            selectedDate = date
            enter = if (animate) 0f else 1f
            exit = if (oldDateAfterSwitch != null) 1f else 0f
        }
        // Without animation the state is already final: enter is 1, exit is 0 and there is no old
        // date.
        if (!animate) { return }
        // The child launches run enter and exit in parallel, and cancelling currentJob cancels
        // both.
        currentJob = scope.launch {
            launch {
                val enterAnimatable = Animatable(0f)
                enterAnimatable.animateTo(1f, tween(280, easing = CouiCalendarPageEasing)) {
                    if (generation == token) { enter = value }
                }
            }
            if (oldDateAfterSwitch != null) {
                launch {
                    val exitAnimatable = Animatable(1f)
                    exitAnimatable.animateTo(0f, tween(150, easing = CouiCalendarExitEasing)) {
                        if (generation == token) { exit = value }
                    }
                    // The old date is cleared only after the exit finishes and no newer call has
                    // happened.
                    if (generation == token) { Snapshot.withMutableSnapshot { exit = 0f; oldDate = null } }
                }
            }
        }
    }

    fun dispose() { generation++; currentJob?.cancel(); currentJob = null }
}
