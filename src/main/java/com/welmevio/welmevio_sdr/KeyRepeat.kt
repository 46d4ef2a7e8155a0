/*
 * Repeats a click action for as long as the calling coroutine stays active. It waits 280 ms first,
 * then runs the latest callback with haptic feedback every 70 ms.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.keyRepeat(
    haptic: HapticFeedback,
    currentOnClick: State<() -> Unit>
) {
    delay(280)
    while (isActive) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        currentOnClick.value()
        delay(70)
    }
}
