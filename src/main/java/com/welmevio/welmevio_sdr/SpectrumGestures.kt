/*
 * Handles one touch gesture on the spectrum/waterfall area, from first down until every pointer
 * lifts. A two-finger pinch changes the zoom one step at a time. A single finger locks into one of
 * three modes from its starting height and dominant direction: frequency drag, moving the
 * spectrum/waterfall divider, or adjusting the minimum dB. Transient HUD text, finger position and
 * preview live in caller-owned states, which are all cleared when the gesture ends. Divider and dB
 * changes are persisted only at release.
 */
package com.welmevio.welmevio_sdr

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

suspend fun AwaitPointerEventScope.spectrumGestures(
    density: Density,
    client: KiwiClient,
    prefs: SharedPreferences,
    latestOnline: State<Boolean>,
    currentOnStopScan: State<() -> Unit>,
    spectrumHeightPx: MutableIntState,
    latestWorkspace: State<RadioWorkspace>,
    activeTouchHudText: MutableState<String?>,
    touchFingerXRatio: MutableState<Float?>,
    currentOnPreviewChange: State<(Double?) -> Unit>,
    currentOnStepFreq: State<(Double) -> Unit>
) {
    // Accepts a down even if another handler already consumed it, so the gesture always starts.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Any touch stops an active scan before the gesture is interpreted.
    if (latestOnline.value) currentOnStopScan.value()
    val firstY = down.position.y
    val rulerHpx = with(density) { 16.dp.toPx() }
    val dividerDragSlopPx = with(density) { 16.dp.toPx() }
    val gestureSlopPx = with(density) { 6.dp.toPx() }
    // Spectrum height minus the ruler, floored at 10 px; e.g. 400 px with a 32 px ruler gives 368.
    val specHpx = (spectrumHeightPx.intValue - rulerHpx).coerceAtLeast(10f)

    // FT_DIGI uses a fixed split, and its divider cannot be dragged.
    val specRatio = if (latestWorkspace.value == RadioWorkspace.FT_DIGI) {
        0.22f
    } else {
        client.specHeightRatio.value.toFloat().coerceIn(0f, 1f)
    }
    // The divider's y is fixed at touch-down; e.g. ruler 32, height 368, ratio 0.5 gives 216.
    val dividerYpx = rulerHpx + (specHpx * specRatio)

    var lockedMode = 0 // 0=indefinito, 1=trascinamento frequenza, 2=divisore, 3=scala dB
    var totalDx = 0f
    var totalDy = 0f
    // Product of the successive distance ratios since the last zoom step.
    var pinchAccumulator = 1f
    var previousPinchDist = 0f
    // Once two fingers touch, the remaining single finger is ignored until all fingers lift.
    var multiTouchLock = false
    // Horizontal movement carried over until it reaches 2 px.
    var freqDragRemainderPx = 0f

    do {
        val event = awaitPointerEvent()
        val activeChanges = event.changes.filter { it.pressed }

        when {
            // 1) PINCH
            activeChanges.size >= 2 -> {
                multiTouchLock = true
                lockedMode = 0
                activeTouchHudText.value = null
                touchFingerXRatio.value = null
                currentOnPreviewChange.value(null)

                // Only the first two pressed pointers are measured.
                if (latestOnline.value) {
                    val t1 = activeChanges[0].position
                    val t2 = activeChanges[1].position
                    val dist = hypot((t1.x - t2.x).toDouble(), (t1.y - t2.y).toDouble()).toFloat()
                    // The first two-finger event only records the distance; gaps of 10 px or less
                    // are not scaled.
                    if (previousPinchDist > 10f && dist > 10f) {
                        val pinchScale = dist / previousPinchDist
                        pinchAccumulator *= pinchScale
                        // E.g. 100→115→130 px gives 1.3, which is one zoom-in step before the
                        // product resets.
                        if (pinchAccumulator >= 1.28f) {
                            client.setZoom(client.wfZoom.value + 1)
                            ServerStorage.saveDisplaySettings(prefs, client)
                            pinchAccumulator = 1f
                        } else if (pinchAccumulator <= 0.78f) {
                            client.setZoom(client.wfZoom.value - 1)
                            ServerStorage.saveDisplaySettings(prefs, client)
                            pinchAccumulator = 1f
                        }
                    }
                    previousPinchDist = dist
                }
                activeChanges.forEach { it.consume() }
            }

            // 2) TRASCINAMENTO
            activeChanges.size == 1 && !multiTouchLock -> {
                val change = activeChanges[0]
                val dx = change.position.x - change.previousPosition.x
                val dy = change.position.y - change.previousPosition.y
                totalDx += dx
                totalDy += dy

                // Totals count from the first down, so the mode locks once the cumulative motion
                // passes 6 dp.
                if (lockedMode == 0) {
                    val nearDivider = abs(firstY - dividerYpx) <= dividerDragSlopPx &&
                            latestWorkspace.value != RadioWorkspace.FT_DIGI
                    // Anything above the divider, including the ruler, counts as spectrum.
                    val inSpectrum = firstY < dividerYpx

                    when {
                        // Checked in order: divider first, then mostly-vertical spectrum drag (dy
                        // above 1.15×dx), then horizontal drag.
                        nearDivider && abs(totalDy) >= gestureSlopPx && abs(totalDy) >= abs(totalDx) ->
                            lockedMode = 2

                        inSpectrum && abs(totalDy) >= gestureSlopPx &&
                                abs(totalDy) > abs(totalDx) * 1.15f ->
                            lockedMode = 3

                        abs(totalDx) >= gestureSlopPx && abs(totalDx) >= abs(totalDy) ->
                            lockedMode = 1
                    }
                }

                when (lockedMode) {
                    1 -> {
                        if (latestOnline.value) {
                            freqDragRemainderPx += dx
                            // Steps are sent only after at least 2 px of movement, so tiny jitters
                            // do not retune.
                            if (abs(freqDragRemainderPx) >= 2f) {
                                touchFingerXRatio.value =
                                    (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                val currentSpan = client.getVisibleSpanKhz(client.wfZoom.value)
                                // Width is floored at 1 to avoid dividing by zero; e.g. 30 kHz
                                // over 600 px is 0.05 kHz/px, so a 4 px drag right steps −0.2 kHz.
                                val kHzPerPx = currentSpan / size.width.coerceAtLeast(1)
                                currentOnStepFreq.value(-(freqDragRemainderPx * kHzPerPx).toDouble())
                                freqDragRemainderPx = 0f
                                change.consume()
                            }
                        }
                    }

                    2 -> {
                        // Maps the finger y to a ratio; e.g. y 216, ruler 32, height 368 gives
                        // 0.5, shown as 50% SPEC / 50% WF.
                        val newRatio = ((change.position.y - rulerHpx) / specHpx).coerceIn(0f, 1f)
                        client.specHeightRatio.value = newRatio
                        client.refreshSpectrumDisplay()
                        val specPercent = (newRatio * 100f).roundToInt()
                        activeTouchHudText.value =
                            "↕ RATIO: $specPercent% SPEC / ${100 - specPercent}% WF"
                        change.consume()
                    }

                    3 -> {
                        if (abs(dy) >= 0.5f) {
                            // Any manual dB drag turns automatic scaling off.
                            client.isAutoDbEnabled.value = false
                            // Keeps the minimum at least 20 dB under the maximum, within −120 to
                            // −70; e.g. max −30 caps it at −70.
                            val maxAllowedMin = (client.wfMaxDb.value.toFloat() - 20f).coerceIn(-120f, -70f)
                            val baseSlope = 40f
                            val currentWfHeightPx = (dividerYpx - rulerHpx).coerceAtLeast(80f)
                            // Sensitivity shrinks as the area above the divider grows; e.g. 184 px
                            // gives 0.217 dB/px, so a 10 px drag down lowers the minimum by about
                            // 2.2 dB.
                            val smartSlope = (baseSlope / currentWfHeightPx).coerceIn(0.12f, 0.45f)

                            val nextMin =
                                (client.wfMinDb.value.toFloat() - (dy * smartSlope)).coerceIn(-140f, maxAllowedMin)
                            client.wfMinDb.value = nextMin
                            client.refreshSpectrumDisplay()
                            activeTouchHudText.value = "📶 MIN: ${nextMin.roundToInt()} dBm (MAN)"
                        }
                        // This mode consumes the pointer even when the step is too small to apply.
                        change.consume()
                    }
                }
            }
        }

        val anyPressed = event.changes.any { it.pressed }
        if (!anyPressed) {
            // Zoom changes are already saved during the pinch, so only divider and dB changes are
            // saved here.
            if (lockedMode == 2 || lockedMode == 3) {
                ServerStorage.saveDisplaySettings(prefs, client)
            }
            touchFingerXRatio.value = null
            activeTouchHudText.value = null
            currentOnPreviewChange.value(null)
            break
        }
    } while (true)
}
