/*
 * Turns a press on a key button into one immediate click plus repeated clicks while the pointer
 * stays down, each with a haptic tick. After the first click, a coroutine in the given scope keeps
 * clicking until the pointer lifts or the gesture is cancelled, and the finally block then clears
 * the held flag and stops that coroutine.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.kenwoodKeyButtonGesture(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    isHoldPressed: MutableState<Boolean>,
    currentOnClick: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Consuming the down marks it handled for other pointer handlers, while requireUnconsumed =
    // false still accepts a press that another handler already consumed.
    down.consume()
    isHoldPressed.value = true
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    currentOnClick.value()
    var repeatJob: Job? = null
    try {
        // Repeats the click while the key is held down
        repeatJob = scope.launch {
            // The first repeat lands 480 ms after the press (400 ms wait plus one 80 ms step), and
            // later repeats follow every 80 ms.
            kotlinx.coroutines.delay(400L)
            while (true) {
                kotlinx.coroutines.delay(80L)
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                currentOnClick.value()
            }
        }
        waitForUpOrCancellation()
    } finally {
        isHoldPressed.value = false
        repeatJob?.cancel()
    }
}
