/*
 * Builds two large Compose dialogs for choosing a receiver: a favorites table, and a band picker
 * limited to the bands the active server covers. The favorites dialog derives per-category lists
 * from the server list on each recomposition. It keeps only the chosen category tab in remembered
 * state, sends every action back through callbacks, and closes itself after a selection. The band
 * picker filters three fixed band tables through currentServer.supportsBandTag, lights the keys
 * near currentFreq, and offers jump buttons to another server for missing band families. Neither
 * dialog changes servers or favorites itself; the caller owns that state and must recompose with
 * new lists for any change to appear.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import kotlin.math.abs

// ═════════════════════════════════════════════════════════════
// ★ FAVORITES TABLE POPUP DIALOG (KENWOOD ERGONOMIC PULSANTE STYLE)
// ═════════════════════════════════════════════════════════════
@Composable
fun FavoritesTablePopupDialog(
    servers: List<SdrServer>,
    currentServer: SdrServer,
    onSelectServerAndTune: (SdrServer) -> Unit,
    onCycleHfFavs: () -> Unit,
    onCycleVhfFavs: () -> Unit,
    onOpenFullDirectory: () -> Unit,
    onToggleFavorite: (SdrServer) -> Unit,
    onClose: () -> Unit
) {
    // Only starred servers feed the counts and lists below; the title and the ALL chip show
    // allFavs.size, while the bottom directory button counts the whole servers list.
    val allFavs = servers.filter { it.isFav }
    // The band lists are filtered independently, so a server supporting both HF and VHF/UHF is
    // counted in both chips, and the chip counts can add up to more than the ALL count.
    val hfFavs = allFavs.filter { it.supportsHf }
    val vhfFavs = allFavs.filter { it.supportsVhfUhf }
    val cbPmrFavs = allFavs.filter { it.supportsCbPmr }
    // A server with none of the four capability flags set still appears under ALL but in no other
    // chip.
    val satFavs = allFavs.filter { it.supportsSatQo100 }

    // Category filtering local index (0=ALL, 1=HF, 2=VHF, 3=CB/PMR, 4=SAT)
    var selectedCat by remember { mutableIntStateOf(if (!currentServer.supportsHf && currentServer.supportsVhfUhf) 2 else 0) }
    // selectedCat starts on the V/U/AIR tab only when the current server has VHF/UHF but no HF,
    // otherwise on ALL; remember has no key, so a change of currentServer while the dialog is open
    // does not move the tab. Any value outside 1..4 falls back to the full list.
    val displayedFavs = when (selectedCat) {
        1 -> hfFavs
        2 -> vhfFavs
        3 -> cbPmrFavs
        4 -> satFavs
        else -> allFavs
    }

    // usePlatformDefaultWidth = false lets the 96% width and 88% height fractions apply instead of
    // the platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.88f)
                .background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, kwGasOrange, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // HEADER
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title block whatever width the fixed 42 dp close key
                // leaves, so long server names ellipsize instead of pushing the key off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "★ FAVORITE SERVERS (${allFavs.size})",
                        color = kwGasOrange,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                    // Reads currentServer directly rather than the filtered lists, so the active
                    // server is named even when it is not a favorite.
                    Text(
                        text = "Active: ${currentServer.flag} ${currentServer.name} [${currentServer.categoryBadge}]",
                        color = kwVfdCyan,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Style 2 appears only on the two close keys in this file.
                KenwoodKeyButton("✕", modifier = Modifier.width(42.dp).height(38.dp), style = 2, onClick = onClose)
            }

            // CYCLE QUICKLY STRIP ACTIONS
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The key is lit with style 3 when the current server supports HF, whatever server
                // is active; the cycle callback runs before onClose, unlike the directory button
                // at the bottom, which closes first and then opens the directory.
                KenwoodKeyButton(
                    label = "⟳ NEXT HF FAV",
                    subLabel = "${hfFavs.size} HF SERVERS",
                    modifier = Modifier.weight(1f).height(44.dp),
                    style = if (currentServer.supportsHf) 3 else 1,
                    fontSize = 11.sp,
                    subFontSize = 8.sp,
                    onClick = {
                        onCycleHfFavs()
                        onClose()
                    }
                )
                // Same pattern for VHF/UHF, lit by currentServer.supportsVhfUhf; its count comes
                // from vhfFavs, the same list the V/U/AIR chip shows.
                KenwoodKeyButton(
                    label = "⟳ NEXT VHF/UHF",
                    subLabel = "${vhfFavs.size} V/U/AIR SERVERS",
                    modifier = Modifier.weight(1f).height(44.dp),
                    style = if (currentServer.supportsVhfUhf) 3 else 1,
                    fontSize = 11.sp,
                    subFontSize = 8.sp,
                    onClick = {
                        onCycleVhfFavs()
                        onClose()
                    }
                )
            }

            // CHIPS CATEGORY
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip only writes selectedCat; the resulting recomposition re-evaluates
                // displayedFavs and restyles the chips, with style 3 on the chosen one and 0 on
                // the rest.
                KenwoodKeyButton(
                    label = "ALL (${allFavs.size})",
                    modifier = Modifier.weight(0.85f).height(36.dp),
                    style = if (selectedCat == 0) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { selectedCat = 0 }
                )
                KenwoodKeyButton(
                    label = "HF (${hfFavs.size})",
                    modifier = Modifier.weight(0.85f).height(36.dp),
                    style = if (selectedCat == 1) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { selectedCat = 1 }
                )
                // The five weights sum to 4.7, so this 1.1 chip gets about 23% of the row width
                // against about 18% for each 0.85 chip, before spacing.
                KenwoodKeyButton(
                    label = "V/U/AIR (${vhfFavs.size})",
                    modifier = Modifier.weight(1.1f).height(36.dp),
                    style = if (selectedCat == 2) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { selectedCat = 2 }
                )
                KenwoodKeyButton(
                    label = "CB/PMR (${cbPmrFavs.size})",
                    modifier = Modifier.weight(1.05f).height(36.dp),
                    style = if (selectedCat == 3) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { selectedCat = 3 }
                )
                KenwoodKeyButton(
                    label = "SAT (${satFavs.size})",
                    modifier = Modifier.weight(0.85f).height(36.dp),
                    style = if (selectedCat == 4) 3 else 0,
                    fontSize = 9.5.sp,
                    onClick = { selectedCat = 4 }
                )
            }

            HorizontalDivider(thickness = 1.dp, color = Color(0xFF28303D))

            // SCROLLABLE FAV REPEATERS LIST
            if (displayedFavs.isEmpty()) {
                // The Box takes the same weighted height the list would, so the directory button
                // stays at the bottom when the chosen category is empty.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "No favorite server in this band category.\nTap '+ ADD / MANAGE DIRECTORY' below to star ★ receivers.",
                        color = Color.Gray,
                        fontSize = 11.5.sp,
                        textAlign = TextAlign.Center,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                // weight(1f) makes the list fill the space between the chips and the bottom button
                // and scroll inside it; only rows in view are composed.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The lambda handed to SdrFavoritesTableKey joins the server id and its isFav
                    // flag with an underscore, e.g. id 7 starred gives "7_true". Compose lazy
                    // lists reject duplicate keys, so the key produced for each index must differ
                    // between rows.
                    items(
                        count = displayedFavs.size,
                        key = SdrFavoritesTableKey({ s -> "${(s as SdrServer).id}_${s.isFav}" }, displayedFavs),
                        contentType = SdrFavoritesTableContentType(SdrFavoritesNullKey, displayedFavs)
                    ) { idx ->
                        val srv = displayedFavs[idx]
                        // Each row receives onClose so that a selection made from the row closes
                        // the dialog itself.
                        FavoriteServerRow(srv, currentServer, onSelectServerAndTune, onClose, onToggleFavorite)
                    }
                }
            }

            // BOTTOM BUTTON OPENS FULL DIRECTORY DIALOG
            KenwoodKeyButton(
                label = "🌐 + ADD / MANAGE FULL SDR DIRECTORY (${servers.size})",
                modifier = Modifier.fillMaxWidth().height(42.dp),
                style = 1,
                fontSize = 11.sp,
                onClick = {
                    onClose()
                    onOpenFullDirectory()
                }
            )
        }
    }
}

// One favourite: a tap on the row or its ▶ key selects the server and closes the popup; the star
// key toggles the favourite. The current server's row is lit.
@Composable
private fun FavoriteServerRow(
    srv: SdrServer,
    currentServer: SdrServer,
    onSelectServerAndTune: (SdrServer) -> Unit,
    onClose: () -> Unit,
    onToggleFavorite: (SdrServer) -> Unit
) {
    // The current row is matched by id, not by object equality, so a different SdrServer instance
    // carrying the same id still counts as current.
    val isCurrent = srv.id == currentServer.id
    // clickable sits before padding in the chain, so the whole padded area of the row responds to
    // taps, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrent) kwRowActive else kwPanelBg, RoundedCornerShape(6.dp))
            .border(1.dp, if (isCurrent) kwRowActiveBd else kwUnselectedBorder, RoundedCornerShape(6.dp))
            .clickable(onClick = FavoriteRowSelectAndClose(onSelectServerAndTune, srv, onClose))
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes the width left after the two fixed 38 dp keys.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${srv.flag} ${srv.name}",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A negative pingMs hides the latency: pingMs -1 gives "[badge] host:port", while 42
            // appends " 42 ms". The if expression is the right operand of +, so it only adds the
            // suffix.
            Text(
                text = "[${srv.categoryBadge}] ${srv.host}:${srv.port}" + if (srv.pingMs >= 0) " ${srv.pingMs} ms" else "",
                color = kwVfdCyan,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Toggling goes through onToggleFavorite without closing the dialog; if the caller
        // un-stars the server, the next recomposition drops it from allFavs and the row
        // disappears.
        KenwoodKeyButton(
            label = if (srv.isFav) "★" else "☆",
            modifier = Modifier.width(38.dp).height(36.dp),
            style = 1,
            fontSize = 14.sp,
            onClick = FavoriteToggleAction(onToggleFavorite, srv)
        )
        // Style 3 marks only the current server's key, matching the highlighted row background.
        KenwoodKeyButton(
            label = "▶",
            modifier = Modifier.width(38.dp).height(36.dp),
            style = if (isCurrent) 3 else 0,
            fontSize = 13.sp,
            onClick = FavoriteSelectAndClose(onSelectServerAndTune, srv, onClose)
        )
    }
}

// ═════════════════════════════════════════════════════════════
// ★ ADAPTIVE BAND PICKER POPUP FLOATING OVERLAY
// Shows only specified category bands if server is restricted!
// ═════════════════════════════════════════════════════════════
@Composable
fun AdaptiveBandPickerPopupDialog(
    currentFreq: Double,
    currentServer: SdrServer,
    allServers: List<SdrServer>,
    onSelectBand: (Double, String) -> Unit,
    onSwitchServerAndBand: (SdrServer, Double, String) -> Unit,
    onClose: () -> Unit
) {
    // Each entry's frequency and mode are passed unchanged to onSelectBand; the table order is the
    // button order within its section.
    val allHfBands = listOf(
        BandEntry("160m", "160m", 1850.0, "LSB"), BandEntry("80m", "80m", 3650.0, "LSB"),
        BandEntry("60m", "60m", 5357.0, "USB"), BandEntry("40m", "40m", 7110.0, "LSB"),
        BandEntry("30m", "30m", 10120.0, "CW"), BandEntry("20m", "20m", 14200.0, "USB"),
        BandEntry("17m", "17m", 18130.0, "USB"), BandEntry("15m", "15m", 21250.0, "USB"),
        BandEntry("12m", "12m", 24940.0, "USB"), BandEntry("11m CB", "11m CB", 27555.0, "USB"),
        BandEntry("10m", "10m", 28500.0, "USB"), BandEntry("10m FM", "10m FM", 29600.0, "FM")
    )

    // Declared between HF and VHF, but the broadcast section is drawn last, after VHF/UHF.
    val allBroadcastBands = listOf(
        BandEntry("75m Broadcast", "75m SW", 3955.0, "AM"), BandEntry("60m Broadcast", "60m SW", 4950.0, "AM"),
        BandEntry("49m Broadcast", "49m SW", 6070.0, "AM"), BandEntry("41m Broadcast", "41m SW", 7250.0, "AM"),
        BandEntry("31m Broadcast", "31m SW", 9650.0, "AM"), BandEntry("25m Broadcast", "25m SW", 11750.0, "AM"),
        BandEntry("22m Broadcast", "22m SW", 13700.0, "AM"), BandEntry("19m Broadcast", "19m SW", 15300.0, "AM"),
        BandEntry("FM Broadcast", "FM 88-108", 98500.0, "FM")
    )

    // The two airband entries sit 1950 apart and the two PMR446 entries only 87.5 apart, so tuning
    // 446050 lights both PMR keys under the 100 match rule below.
    val allVhfUhfBands = listOf(
        BandEntry("6m", "6m SSB", 50150.0, "USB"), BandEntry("4m", "4m FM", 70200.0, "FM"),
        BandEntry("AIR", "✈️ AIR 121.5", 121500.0, "AM"), BandEntry("AIR", "✈️ AIR 123.4", 123450.0, "AM"),
        BandEntry("2m", "2m SSB", 144200.0, "USB"), BandEntry("2m", "2m FM Call", 145500.0, "FM"),
        BandEntry("70cm", "70cm SSB", 432200.0, "USB"), BandEntry("70cm", "70cm FM", 433500.0, "FM"),
        BandEntry("PMR446", "PMR446 CH1", 446006.25, "FM"), BandEntry("PMR446", "PMR446 CH8", 446093.75, "FM"),
        BandEntry("23cm", "23cm 1.2G", 1296200.0, "USB"), BandEntry("QO-100", "🛰️ QO-100 SSB", 10489650.0, "USB")
    )

    // Filtro locale: mostra SOLAMENTE le bande supportate dal target incollato al server attivo!
    val availableHf = allHfBands.filter { currentServer.supportsBandTag(it.tag) }
    // The filters run on every recomposition; an empty result hides that section together with its
    // heading.
    val availableBc = allBroadcastBands.filter { currentServer.supportsBandTag(it.tag) }
    val availableVhf = allVhfUhfBands.filter { currentServer.supportsBandTag(it.tag) }

    // Same sizing as the favorites dialog, so both popups cover the same area.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.88f)
                .background(kwChassisBg, RoundedCornerShape(14.dp))
                .border(2.dp, kwVfdCyan, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // HEADER
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "📻 BANDS FOR: ${currentServer.flag} ${currentServer.name}",
                        color = kwVfdCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Showing only bands covered by this receiver [${currentServer.categoryBadge}]",
                        color = kwGasOrange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                KenwoodKeyButton("✕", modifier = Modifier.width(42.dp).height(38.dp), style = 2, onClick = onClose)
            }

            // SEZIONI SCROLLABILI BANDE DINAMICHE
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Without HF bands the HF heading is skipped, and the scroll area then opens with
                // the VHF divider.
                if (availableHf.isNotEmpty()) {
                    Text(text = stringResource(R.string.band_section_hf), color = kwGasOrange, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    // chunked(3) lays the keys out three per row; if the filter leaves 5 HF bands,
                    // the rows hold 3 and 2 keys.
                    for (chunk in availableHf.chunked(3)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // A key is lit when currentFreq is less than 100 away from its
                            // frequency, so both must use the same unit. For example, currentFreq
                            // 7150 lights 40m (7110, difference 40) but not 41m Broadcast (7250,
                            // difference exactly 100, not below it).
                            chunk.forEach { entry ->
                                val isActive = abs(currentFreq - entry.freqKhz) < 100.0
                                // toInt drops the fraction for the sublabel, so 5357.0 shows "5357
                                // USB".
                                KenwoodKeyButton(
                                    label = entry.label,
                                    subLabel = "${entry.freqKhz.toInt()} ${entry.mode}",
                                    modifier = Modifier.weight(1f).height(42.dp),
                                    style = if (isActive) 3 else 1,
                                    onClick = {
                                        onSelectBand(entry.freqKhz, entry.mode)
                                        onClose()
                                    }
                                )
                            }
                            // Filling the short last row with weighted spacers keeps each key at
                            // one third of the width; two keys give one spacer, and a full chunk
                            // gives zero, so the loop adds nothing.
                            val spacers = 3 - chunk.size
                            for (i in 0 until spacers) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // The divider is drawn only with this section, so it separates VHF from HF only
                // when VHF bands exist.
                if (availableVhf.isNotEmpty()) {
                    HorizontalDivider(thickness = 1.dp, color = Color(0xFF2C3440))
                    Text(text = "VHF • UHF • PMR446 • AIR • SAT", color = kwLedGreen, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    for (chunk in availableVhf.chunked(3)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            chunk.forEach { entry ->
                                val isActive = abs(currentFreq - entry.freqKhz) < 100.0
                                // Above 1000000 the sublabel shows the value divided by 1000000
                                // with three decimals and no mode, e.g. 1296200 becomes "1.296G".
                                // Below that it divides by 1000 and truncates, so 145500 becomes
                                // "145M FM" and both PMR446 keys read "446M FM". Locale.US keeps a
                                // dot as decimal separator on any device locale.
                                val subTxt = if (entry.freqKhz > 1000000) String.format(Locale.US, "%.3fG", entry.freqKhz / 1000000) else "${(entry.freqKhz / 1000).toInt()}M ${entry.mode}"
                                KenwoodKeyButton(
                                    label = entry.label,
                                    subLabel = subTxt,
                                    modifier = Modifier.weight(1f).height(42.dp),
                                    style = if (isActive) 3 else 1,
                                    onClick = {
                                        onSelectBand(entry.freqKhz, entry.mode)
                                        onClose()
                                    }
                                )
                            }
                            val spacers = 3 - chunk.size
                            for (i in 0 until spacers) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // Broadcast keys use style 0 when idle and 40 dp height, unlike the style 1, 42 dp
                // keys of the other sections; 98500 shows "98500 FM".
                if (availableBc.isNotEmpty()) {
                    HorizontalDivider(thickness = 1.dp, color = Color(0xFF2C3440))
                    Text(text = "BROADCAST (SW / FM)", color = kwLedAmber, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    for (chunk in availableBc.chunked(3)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            chunk.forEach { entry ->
                                val isActive = abs(currentFreq - entry.freqKhz) < 100.0
                                KenwoodKeyButton(
                                    label = entry.label,
                                    subLabel = "${entry.freqKhz.toInt()} ${entry.mode}",
                                    modifier = Modifier.weight(1f).height(40.dp),
                                    style = if (isActive) 3 else 0,
                                    onClick = {
                                        onSelectBand(entry.freqKhz, entry.mode)
                                        onClose()
                                    }
                                )
                            }
                            val spacers = 3 - chunk.size
                            for (i in 0 until spacers) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // Finestra di cambio istantaneo server se la banda è mancante
                HorizontalDivider(thickness = 1.5.dp, color = Color(0xFF2C3440))
                // The jump buttons below appear only for families the current server lacks, and
                // only when some server in allServers has the needed tag; when nothing qualifies,
                // the rows stay empty under this heading.
                Text(
                    text = "⚡ SWITCH BAND CATEGORY (AUTO-SELECTS COMPATIBLE FAVORITE SDR)",
                    color = kwVfdCyan,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace
                )
                // Buttons share the row width by weight among those actually drawn, so a single
                // remaining button spans the full row.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    if (!currentServer.supportsHf) {
                        // HF coverage is judged by supportsHf while the target is searched by the
                        // "40m" tag. The preset 7110 LSB equals the 40m entry of the HF table, and
                        // the search reruns on every recomposition.
                        val bestHf = findBestServerForTag(allServers, "40m")
                        if (bestHf != null) {
                            KenwoodKeyButton(
                                label = "📻 GO TO HF 40m",
                                subLabel = "${bestHf.flag} ${bestHf.name.take(12)}",
                                modifier = Modifier.weight(1f).height(44.dp),
                                style = 3,
                                fontSize = 10.sp,
                                subFontSize = 8.sp,
                                onClick = {
                                    onSwitchServerAndBand(bestHf, 7110.0, "LSB")
                                    onClose()
                                }
                            )
                        }
                    }
                    // Judged by the "2m" tag; the jump tunes 145500 FM, the FM entry of the 2m
                    // pair, not the SSB one.
                    if (!currentServer.supportsBandTag("2m")) {
                        val bestVhf = findBestServerForTag(allServers, "2m")
                        if (bestVhf != null) {
                            KenwoodKeyButton(
                                label = "📡 GO TO 2m VHF",
                                subLabel = "${bestVhf.flag} ${bestVhf.name.take(12)}",
                                modifier = Modifier.weight(1f).height(44.dp),
                                style = 3,
                                fontSize = 10.sp,
                                subFontSize = 8.sp,
                                onClick = {
                                    onSwitchServerAndBand(bestVhf, 145500.0, "FM")
                                    onClose()
                                }
                            )
                        }
                    }
                    // Jumps to 446006.25 FM, the first PMR446 entry, and uses style 1 rather than
                    // the style 3 of the HF and 2m keys.
                    if (!currentServer.supportsBandTag("PMR446")) {
                        val bestPmr = findBestServerForTag(allServers, "PMR446")
                        if (bestPmr != null) {
                            KenwoodKeyButton(
                                label = "🎙️ GO TO PMR446",
                                subLabel = "${bestPmr.flag} ${bestPmr.name.take(12)}",
                                modifier = Modifier.weight(1f).height(44.dp),
                                style = 1,
                                fontSize = 10.sp,
                                subFontSize = 8.sp,
                                onClick = {
                                    onSwitchServerAndBand(bestPmr, 446006.25, "FM")
                                    onClose()
                                }
                            )
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Jumps to 121500 AM, the first of the two airband entries.
                    if (!currentServer.supportsBandTag("AIR")) {
                        val bestAir = findBestServerForTag(allServers, "AIR")
                        if (bestAir != null) {
                            KenwoodKeyButton(
                                label = "✈️ GO TO AIRBAND",
                                subLabel = "${bestAir.flag} ${bestAir.name.take(12)}",
                                modifier = Modifier.weight(1f).height(44.dp),
                                style = 1,
                                fontSize = 10.sp,
                                subFontSize = 8.sp,
                                onClick = {
                                    onSwitchServerAndBand(bestAir, 121500.0, "AM")
                                    onClose()
                                }
                            )
                        }
                    }
                    // The current server is checked with supportsSatQo100, while the search uses
                    // the "QO-100" tag; the preset 10489650 USB equals the QO-100 table entry.
                    if (!currentServer.supportsSatQo100) {
                        val bestSat = findBestServerForTag(allServers, "QO-100")
                        if (bestSat != null) {
                            KenwoodKeyButton(
                                label = "🛰️ GO TO QO-100",
                                subLabel = "${bestSat.flag} ${bestSat.name.take(12)}",
                                modifier = Modifier.weight(1f).height(44.dp),
                                style = 3,
                                fontSize = 10.sp,
                                subFontSize = 8.sp,
                                onClick = {
                                    onSwitchServerAndBand(bestSat, 10489650.0, "USB")
                                    onClose()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Prefers a favorite server that supports the band tag, otherwise the first server that does
private fun findBestServerForTag(allServers: List<SdrServer>, tag: String): SdrServer? {
    // Favorites are searched first, in list order: with A (not starred, has tag) before B
    // (starred, has tag), B is returned.
    val listFav = allServers.filter { it.isFav && it.supportsBandTag(tag) }
    if (listFav.isNotEmpty()) return listFav[0]
    val listAll = allServers.filter { it.supportsBandTag(tag) }
    // The fallback takes the first server with the tag in list order; with an empty list or no
    // match, the result is null, which hides the matching jump button.
    if (listAll.isNotEmpty()) return listAll[0]
    return null
}
