/*
 * Renders the body of a TDoA locating dialog in Jetpack Compose and turns taps into calls on the
 * TdoaEngine object. Data flows one way: the constructor takes read-only State holders and reads
 * their values while composing, so any change to them recomposes the tree. Most buttons do not
 * write those holders. They write TdoaEngine's mutable values (region, sensor count, loop,
 * calibration, Groq) or call its methods (start, cancel, clear, discrepancy study), so a
 * highlighted choice changes only when the caller's State reflects the engine. The three
 * MutableState fields are the only holders written here, and the study click sets currentReport
 * before raising showStudyDialog.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * Holds the values the dialog reads and the callbacks it fires. content() must run inside a
 * composition, because it calls composables and reads State.value there.
 */
internal class TdoaDialogContent(
    private val progress: androidx.compose.runtime.State<Float>,
    private val rxStatuses: androidx.compose.runtime.State<List<com.welmevio.welmevio_sdr.TdoaReceiverStatus>>,
    private val result: androidx.compose.runtime.State<com.welmevio.welmevio_sdr.TdoaResult?>,
    private val isRunning: androidx.compose.runtime.State<Boolean>,
    private val onClose: () -> Unit,
    private val targetFreqKhz: Double,
    private val passCount: androidx.compose.runtime.State<Int>,
    private val activeBeacon: androidx.compose.runtime.State<com.welmevio.welmevio_sdr.CalibrationBeacon>,
    private val targetRegion: androidx.compose.runtime.State<TdoaTargetRegion>,
    private val continuousMode: androidx.compose.runtime.State<Boolean>,
    private val autoCal: androidx.compose.runtime.State<Boolean>,
    private val groqCheck: androidx.compose.runtime.State<Boolean>,
    private val sensorCountSetting: androidx.compose.runtime.State<Int>,
    private val scope: CoroutineScope,
    private val activeCallsigns: List<String>,
    private val groqKey: String,
    private val showCalibDialog: MutableState<Boolean>,
    private val status: androidx.compose.runtime.State<String>,
    private val logListState: LazyListState,
    private val logs: androidx.compose.runtime.State<List<String>>,
    private val trackedNodes: androidx.compose.runtime.State<List<com.welmevio.welmevio_sdr.TrackedQsoStation>>,
    private val currentReport: MutableState<com.welmevio.welmevio_sdr.QrzTdoaDiscrepancyReport?>,
    private val showStudyDialog: MutableState<Boolean>,
) {
    // Renders the same tree as content(). It has no operator modifier, so it is called by name,
    // not with call syntax on the instance.
    @Composable
    fun invoke() = content()

    // Each branch below is chosen from State values read during this pass, so a change to any of
    // them recomposes the affected rows. The outer panel fills 98% of the width and 96% of the
    // height of its container.
    @Composable
    fun content() {
        // Every row here has a fixed height or wraps its content, except the map Box, whose
        // weight(1f) takes whatever height is left, so the map shrinks as optional rows appear.
        Column(
            modifier = Modifier.fillMaxWidth(0.98f).fillMaxHeight(0.96f).background(kwChassisBg,
                RoundedCornerShape((14.0f).dp)).border(2.0.dp, kwGasOrange,
                RoundedCornerShape((14.0f).dp)).padding((10.0f).dp),
            verticalArrangement = Arrangement.spacedBy((5.0f).dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment =
                    Alignment.Start) {
                    // The pass number comes from passCount and is redrawn each time that State
                    // changes.
                    Text(
                        text = ("🗺️ MULTI-STATION QSO TDoA RADAR (PASS #" +
                                passCount.value) + ")",
                        color = kwGasOrange,
                        fontSize = (13.5f).sp,
                        fontWeight = FontWeight.Black
                    )
                    // Locale.US keeps a dot as the decimal separator on any device, and %.2f
                    // rounds to two places, so 7074.0 is shown as "7074.00 kHz".
                    Text(
                        text = (((("Target: " + String.format(Locale.US, "%.2f kHz",
                                this@TdoaDialogContent.targetFreqKhz)) + " • Ref: ") +
                                this@TdoaDialogContent.activeBeacon.value.flag) + " " +
                                this@TdoaDialogContent.activeBeacon.value.name) +
                                " • 🔴 TX / 🟢 RX",
                        color = kwVfdCyan,
                        fontSize = (10.0f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Close goes through onCloseClick, which stops a running session before calling
                // onClose.
                KenwoodKeyButton(
                    label = "✕",
                    modifier = Modifier.width((42.0f).dp).height((36.0f).dp),
                    style = 2,
                    onClick = { onCloseClick() }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy((3.0f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One key per TdoaTargetRegion entry, labelled with the flag plus the first six
                // characters of the label, so "ABCDEFGH" becomes "ABCDEF". Enum entries are
                // singletons, so the === test marks exactly one key with style 3. A tap sets
                // TdoaEngine.selectedTargetRegion, not targetRegion.
                for (region in TdoaTargetRegion.entries) {
                    KenwoodKeyButton(
                        label = (region.flag + " ") + region.label.take(6),
                        modifier = Modifier.weight(1.0f).height((32.0f).dp),
                        style = if (this@TdoaDialogContent.targetRegion.value ===
                            region) 3 else 0,
                        fontSize = (9.5f).sp,
                        onClick = { TdoaEngine.selectedTargetRegion.value = region }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy((3.0f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only 6, 8 and 10 can be chosen here. All three lie inside the 4..12 clamp
                // applied for the map, so they reach it unchanged. A sensorCountSetting outside
                // this set leaves no key highlighted.
                for (count in listOf<Int>(6, 8, 10)) {
                    KenwoodKeyButton(
                        label = "${count}RX",
                        modifier = Modifier.weight(0.55f).height((34.0f).dp),
                        style = if (this@TdoaDialogContent.sensorCountSetting.value
                            == count) 3 else 0,
                        fontSize = (10.0f).sp,
                        onClick = {
                            TdoaEngine.targetSensorCount.value = count
                        }
                    )
                }
                // The new value is the negation of the State shown in this pass, not of the
                // engine's current value. If the two differ, a tap writes the same value the
                // engine already has.
                KenwoodKeyButton(
                    label = if (this@TdoaDialogContent.continuousMode.value)
                        "🔄 QSO LOOP: ON" else "1x SINGLE",
                    modifier = Modifier.weight(1.1f).height((34.0f).dp),
                    style = if (this@TdoaDialogContent.continuousMode.value)
                        3 else 1,
                    fontSize = (10.0f).sp,
                    onClick = {
                        TdoaEngine.continuousQsoTracking.value = !this@TdoaDialogContent.continuousMode.value
                    }
                )
                // Same toggle pattern as the loop key. Style 3 when on and 0 when off, where the
                // loop key uses 1 when off.
                KenwoodKeyButton(
                    label = if (this@TdoaDialogContent.autoCal.value) "🗼 " +
                            "CAL: ON" else "🗼 CAL: OFF",
                    modifier = Modifier.weight(0.95f).height((34.0f).dp),
                    style = if (this@TdoaDialogContent.autoCal.value) 3 else 0,
                    fontSize = (10.0f).sp,
                    onClick = {
                        TdoaEngine.autoCalibrateWithBeacon.value = !this@TdoaDialogContent.autoCal.value
                    }
                )
                // Negates groqCheck.value and writes the result to
                // TdoaEngine.groqAudioCheckEnabled.
                KenwoodKeyButton(
                    label = if (this@TdoaDialogContent.groqCheck.value) "🎧 " +
                            "GROQ: ON" else "🎧 GROQ: OFF",
                    modifier = Modifier.weight(1.0f).height((34.0f).dp),
                    style = if (this@TdoaDialogContent.groqCheck.value) 3 else
                        0,
                    fontSize = (10.0f).sp,
                    onClick = {
                        TdoaEngine.groqAudioCheckEnabled.value = !groqCheck.value
                    }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy((4.0f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One key serves as start and stop. isRunning picks the label, style 2 or 3, and
                // what onLocateClick does.
                KenwoodKeyButton(
                    label = if (this@TdoaDialogContent.isRunning.value)
                        "⏹ STOP" else "📍 LOCATE",
                    modifier = Modifier.weight(1.1f).height((40.0f).dp),
                    style = if (this@TdoaDialogContent.isRunning.value) 2 else 3,
                    fontSize = (11.5f).sp,
                    onClick = { onLocateClick() }
                )
                // Only raises showCalibDialog. The calibration dialog itself is drawn wherever
                // that flag is read.
                KenwoodKeyButton(
                    label = "🗼 CALIB",
                    modifier = Modifier.weight(0.9f).height((40.0f).dp),
                    style = 1,
                    fontSize = (10.5f).sp,
                    onClick = { this@TdoaDialogContent.showCalibDialog.value = true
                    }
                )
                // Clears the engine's tracked QSO history. The stations row below then empties
                // only once trackedNodes reflects the change.
                KenwoodKeyButton(
                    label = "🗑️ CLR",
                    modifier = Modifier.width((46.0f).dp).height((40.0f).dp),
                    style = 2,
                    fontSize = (10.5f).sp,
                    onClick = { TdoaEngine.clearTrackedQsoHistory() }
                )
                // The status line is capped at two lines and ends with an ellipsis. It turns
                // orange while a session runs and cyan otherwise.
                Box(
                    modifier = Modifier.weight(1.1f).background(Color(0xFF101620),
                        RoundedCornerShape((6.0f).dp)).padding(horizontal = (6.0f).dp, vertical
                        = (4.0f).dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = this@TdoaDialogContent.status.value,
                        color = if (this@TdoaDialogContent.isRunning.value)
                            kwGasOrange else kwVfdCyan,
                        fontSize = (9.5f).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
            // The bar exists only while running. The lambda form of progress reads the value when
            // the bar draws, not when this row composes.
            if (this@TdoaDialogContent.isRunning.value) {
                LinearProgressIndicator(
                    progress = { this@TdoaDialogContent.progress.value },
                    modifier = Modifier.fillMaxWidth().height((4.0f).dp),
                    color = kwGasOrange,
                    trackColor = Color(0xFF161B22)
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth().height((68.0f).dp).background(Color(0xFF040609),
                    RoundedCornerShape((6.0f).dp)).border((1.0f).dp, Color(0xFF243040),
                    RoundedCornerShape((6.0f).dp)).padding((5.0f).dp),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty log shows a fixed hint in place of the list.
                if (this@TdoaDialogContent.logs.value.isEmpty()) {
                    Text(
                        text = "Tap 📍 LOCATE: moyennes récurrentes multi-passes, vérification audio " +
                                "IA Groq, cartographie des liaisons QSO (🔴 TX actif / 🟢 RX écoute).",
                        color = Color.Gray,
                        fontSize = (9.5f).sp,
                        fontFamily = FontFamily.Monospace
                    )
                } else {
                    // logListState comes from the caller, so the scroll position outlives this
                    // composable and can be driven from outside.
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = this@TdoaDialogContent.logListState) {
                        items(this@TdoaDialogContent.logs.value) { line ->
                            Text(text = line)
                        }
                    }
                }
            }
            // The list is omitted entirely when there are no statuses. With seven statuses,
            // chunked(3) yields rows of 3, 3 and 1, each joined with two spaces through the item's
            // toString.
            if (this@TdoaDialogContent.rxStatuses.value.isNotEmpty()) {
                LazyColumn(modifier = Modifier.fillMaxWidth().height((64.0f).dp), verticalArrangement =
                    Arrangement.spacedBy(
                    (2.0f).dp
                )) {
                    // Receiver statuses shown three per line
                    items(rxStatuses.value.chunked(3)) { statusRow ->
                        Text(text = statusRow.joinToString("  "))
                    }
                }
            }
            // clip keeps the map's drawing inside the rounded 8 dp corners that the border
            // outlines.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1.0f).background(Color(0xFF040609),
                    RoundedCornerShape((8.0f).dp)).border((1.5f).dp, Color(0xFF283240),
                    RoundedCornerShape((8.0f).dp)).clip(RoundedCornerShape((8.0f).dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The fallback reads TdoaEngine.targetSensorCount directly, not
                // sensorCountSetting. With 8 it shows the first 8 of BASE_RECEIVERS; a value of 20
                // is clamped to 12, and take returns the whole list if it is shorter.
                TdoaLeafletMapView(
                    result = this@TdoaDialogContent.result.value,
                    trackedNodes = this@TdoaDialogContent.trackedNodes.value,
                    // Without a result, show the configured number of base receivers (4..12)
                    receivers = this@TdoaDialogContent.result.value?.activeSensors
                        ?: TdoaEngine.BASE_RECEIVERS.take(
                        TdoaEngine.targetSensorCount.value.coerceIn(4, 12)),
                    beacon = this@TdoaDialogContent.activeBeacon.value,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // takeLast(3) shows the final three entries in list order. Fewer entries are all
            // shown, and none hides the panel.
            if (this@TdoaDialogContent.trackedNodes.value.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF101822),
                        RoundedCornerShape((6.0f).dp)).border((1.0f).dp, kwVfdCyan,
                        RoundedCornerShape((6.0f).dp)).padding(horizontal = (8.0f).dp, vertical =
                        (4.0f).dp),
                    verticalArrangement = Arrangement.spacedBy((2.0f).dp)
                ) {
                    for (station in trackedNodes.value.takeLast(
                        3)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The red or green colour and the TX or RX prefix both follow
                            // isTransmittingNow. A line is cut to one row with an ellipsis, and
                            // weight(1f) leaves room for the radius text on the right.
                            Text(
                                text = (((((if (station.isTransmittingNow) "🔴 " +
                                        "TX" else "🟢 RX") + " ") + station.flag) + " ") +
                                        station.label) + (((" (" + station.hitsCount) + "x): ")
                                        + station.nearestLocation),
                                modifier = Modifier.weight(1.0f),
                                color = if (station.isTransmittingNow) kwLedRed else kwLedGreen,
                                fontSize = (10.0f).sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // toInt() truncates toward zero, so a radius of 12.9 is shown as "±12
                            // km".
                            Text(
                                text = "±${station.confidenceRadiusKm.toInt()} km",
                                color = kwVfdCyan,
                                fontSize = (9.5f).sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
            // Reading result once into a local lets the null check smart-cast, and this whole
            // block is drawn only when a result exists.
            val qsoResVal: TdoaResult? = this@TdoaDialogContent.result.value
                if (qsoResVal != null) {
                    // Fall back to the first tracked station with a callsign when the result has no QSO station
                    val target: StationQsoLocation? = qsoResVal.qsoStations.firstOrNull()
                        ?: this@TdoaDialogContent.trackedNodes.value.firstOrNull { it.callsign.isNotBlank() }?.let {
                            // A tracked station is turned into a StationQsoLocation. Its
                            // nearestLocation goes in as countryName, its averaged position as lat
                            // and lon, the locator is left blank and the source is marked "QRZ
                            // Track".
                            StationQsoLocation(callsign = it.callsign, countryFlag =
                        it.flag, countryName = it.nearestLocation, lat = it.avgLat,
                        lon = it.avgLon, locator = "", source = "QRZ Track")
                    }
                        // When neither the result nor any tracked station yields a callsign, no
                        // study button is drawn.
                        if (target != null) {
                            // A non-null val is captured for the click lambda, so the handler gets
                            // a StationQsoLocation, not a nullable value.
                            val finalTarget: StationQsoLocation = target
                            KenwoodKeyButton(
                                label = "🔬 ÉTUDE D'ÉCART QRZ (${finalTarget.callsign}) & AUTO-CORRECTION",
                                modifier = Modifier.fillMaxWidth().height((42.0f).dp),
                                subLabel = "Diagnostique l'ionosphère, annule le biais d'horloge et " +
                                        "recale les capteurs",
                                style = 3,
                                fontSize = (11.0f).sp,
                                subFontSize = (8.0f).sp,
                                onClick = { onStudyClick(finalTarget)
                                }
                            )
                        }
                }
        }
    }

    // When a session is running it is cancelled through the engine first. onClose is called in
    // both cases.
    private fun onCloseClick() {
        if (isRunning.value) {
            TdoaEngine.cancelTdoa()
        }
        onClose.invoke()
    }

    // The same key stops a running session or starts a new one. A start passes the scope,
    // frequency, callsigns and Groq key given to the constructor.
    private fun onLocateClick() {
        if (isRunning.value) {
            TdoaEngine.cancelTdoa()
        } else {
            TdoaEngine.startTdoaSession(scope, targetFreqKhz,
                activeCallsigns, groqKey)
        }
    }

    // The report is computed from the target and the result held at click time. It is stored
    // before showStudyDialog is set to true, so anything that reacts to the flag already finds the
    // new report in currentReport.
    private fun onStudyClick(finalTarget: StationQsoLocation) {
        currentReport.value = TdoaEngine.performDiscrepancyStudy(finalTarget,
            result.value!!)
        showStudyDialog.value = true
    }
}
