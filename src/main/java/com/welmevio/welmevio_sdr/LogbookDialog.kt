/*
 * Draws the CW workspace's logbook dialog, plus two pieces other dialogs reuse: a framed window
 * with a title bar and close key, and a labelled one-line text field. LogbookDialog collects
 * StationLogbookManager's entries as Compose state and filters them by the search text on every
 * recomposition. It passes each row's tune, station-card and delete actions to small action
 * objects. Export passes the composition's context to StationLogbookManager.exportAdif.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

// The frame of the CW workspace's dialogs (logbook, DX cluster, spot): title, subtitle, ✕ key.
@Composable
internal fun CwDialogFrame(title: String, sub: String, accent: Color, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the Column take 96 % of the window width instead of the
    // platform's narrower dialog width. A tap outside or Back calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth(0.96f).background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, accent, RoundedCornerShape(14.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the titles all the leftover width, which pins the ✕ key to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    // An empty sub draws nothing, so no blank gap is left under the title.
                    if (sub.isNotEmpty()) Text(sub, color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
                KenwoodKeyButton("✕", modifier = Modifier.width(42.dp).height(36.dp), style = 2, onClick = onClose)
            }
            // content runs in this Column's scope, so the caller's children stack below the title
            // row with 8 dp spacing and may use weight.
            content()
        }
    }
}

// A one-line text field in the panel's colours.
@Composable
internal fun CwPanelField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = kwVfdAmber, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        // singleLine stops Enter from adding line breaks. The look comes only from the background,
        // border and padding modifiers, because BasicTextField draws no decoration of its own.
        BasicTextField(
            value, onValueChange, singleLine = true,
            textStyle = TextStyle(color = kwVfdCyan, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            cursorBrush = SolidColor(kwVfdCyan),
            modifier = Modifier.fillMaxWidth().background(kwVfdGlass, RoundedCornerShape(6.dp))
                .border(1.dp, kwUnselectedBorder, RoundedCornerShape(6.dp)).padding(8.dp)
        )
    }
}

// The logbook: StationLogbookManager's entries (newest first), searchable by callsign; a row tunes
// to the QSO and closes, the call opens the station card, DEL deletes; EXPORT shares the ADIF.
@Composable
fun LogbookDialog(onTune: (Double, String) -> Unit, onClose: () -> Unit) {
    // Read here because exportAdif needs a Context, and the click lambda cannot read
    // CompositionLocals.
    val context = LocalContext.current
    // Each new list emitted by logEntries recomposes the dialog and reruns the filter below.
    val entries by StationLogbookManager.logEntries.collectAsState()
    var search by remember { mutableStateOf("") }
    // The query is trimmed and matched anywhere in the callsign, ignoring case, so ' k1 ' keeps
    // K1ABC. A blank query keeps every entry.
    val shown = entries.filter { it.callsign.contains(search.trim(), ignoreCase = true) }

    CwDialogFrame(stringResource(R.string.logbook_dialog_title), stringResource(R.string.logbook_dialog_sub), kwVfdAmber, onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            CwPanelField(search, { search = it }, stringResource(R.string.logbook_search_placeholder), Modifier.weight(1f))
            KenwoodKeyButton(stringResource(R.string.btn_export), modifier = Modifier.width(84.dp).height(40.dp), style = 1) {
                StationLogbookManager.exportAdif(context)
            }
        }
        // The empty label shows both when there are no entries and when the search matches none.
        // The list below is still composed, just with no items.
        if (shown.isEmpty()) {
            Text(stringResource(R.string.logbook_empty_label), color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(0.75f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The key lambda reads each entry's id, so rows keep their identity when entries are
            // added or deleted.
            items(shown.size, LogbookTableKey({ (it as LogEntry).id }, shown), LogbookTableContentType(LogbookNullKey, shown)) { i ->
                val log = shown[i]
                // A tap on the row body runs LogbookTuneAndClose with onTune, this entry and
                // onClose.
                Row(
                    Modifier.fillMaxWidth().background(kwPanelBg, RoundedCornerShape(6.dp))
                        .clickable(onClick = LogbookTuneAndClose(onTune, log, onClose)).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The callsign's own clickable takes its taps, so tapping the call opens the
                    // card through LogbookOpenIdCard rather than tuning.
                    Text("${log.flag} ${log.callsign}", color = kwVfdCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.clickable(onClick = LogbookOpenIdCard(log)))
                    Column(Modifier.weight(1f)) {
                        // Locale.US keeps a decimal point whatever the device locale, so 7074.0
                        // prints as '7074.00 kHz  CW'.
                        Text(String.format(Locale.US, "%.2f kHz  %s", log.freqKhz, log.mode), color = kwGasOrange, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        Text("${log.date} ${log.timeUtc}  ${log.notes}", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                    // The delete key handles its own tap, so deleting does not also tune or close
                    // the dialog.
                    KenwoodKeyButton(stringResource(R.string.btn_delete), modifier = Modifier.width(64.dp).height(32.dp), style = 2,
                        fontSize = 9.sp, onClick = LogbookDeleteAction(log))
                }
            }
        }
    }
}
