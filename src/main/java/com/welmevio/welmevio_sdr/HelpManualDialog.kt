/*
 * Shows a near-full-screen help manual dialog. One tab row picks which of eight section
 * composables fills a scrolling body. `HelpManualDialog` holds the only state, the selected tab
 * index. Each `HelpSection*` function emits its children straight into the dialog's body Column.
 * Each builds its page from four shared pieces (title bar, paragraph, mock card, step card) using
 * localized string resources. Some pages add static drawn mock-ups of controls.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Closing is left to the caller. Back press, outside tap and the close key all call `onClose`, and
 * the dialog stays on screen until the caller stops composing it.
 */
@Composable
fun HelpManualDialog(onClose: () -> Unit) {
    // The list is built once per composition lifetime through `remember`. Its order is the
    // contract with the `when` below: position N must be the tab whose section sits under branch
    // N, so reordering here without reordering there shows the wrong page under an icon.
    val tabs = remember {
        listOf(
            HelpTabItem(R.string.manual_tab_vfo, "📻", kwGasOrange),
            HelpTabItem(R.string.manual_tab_ssb, "🎙️", kwLedGreen),
            HelpTabItem(R.string.manual_tab_cw, "🎹", kwVfdCyan),
            HelpTabItem(R.string.manual_tab_ft, "⚡", Color(0xFFBF5AF2)),
            HelpTabItem(R.string.manual_tab_sstv, "📺", kwGasOrange),
            HelpTabItem(R.string.manual_tab_digi, "📡", kwVfdCyan),
            HelpTabItem(R.string.manual_tab_tdoa, "🗺️", kwLedAmber),
            HelpTabItem(R.string.manual_tab_servers, "🌐", kwLedGreen)
        )
    }

    // Held with plain `remember`, so it survives recomposition only while the dialog stays in
    // composition. Opening the dialog again, or recreating the activity, starts back at index 0,
    // the VFO page.
    var selectedTab by remember { mutableIntStateOf(0) }

    // `usePlatformDefaultWidth = false` lifts the platform's default dialog width cap. Without it,
    // the `fillMaxWidth(0.96f)` below would be measured against that narrower cap instead of
    // nearly the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Modifier order matters: the rounded background is drawn first, then the 2dp border over
        // its edge. The 12dp padding comes last, so all content sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.94f)
                .background(kwChassisBg, RoundedCornerShape(16.dp))
                .border(2.dp, kwGasOrange, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ── Header ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // `weight(1f)` gives the icon and titles all width left after the fixed 86dp close
                // key, so long localized titles wrap instead of pushing the key off the row.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The book glyph stays a literal emoji, while the two texts beside it come
                    // from string resources and change with locale.
                    Text("📖", fontSize = 20.sp)
                    Column(verticalArrangement = Arrangement.Top) {
                        // The title and subtitle are stacked top-aligned in a Column, and the
                        // surrounding Row centres that Column vertically against the emoji.
                        Text(
                            text = stringResource(R.string.manual_dialog_title),
                            color = kwGasOrange,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                        // This subtitle is the only header text with a fixed grey instead of an
                        // accent colour.
                        Text(
                            text = stringResource(R.string.manual_dialog_sub),
                            color = Color(0xFF8A96A3),
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The label is the localized close string upper-cased and prefixed with a cross
                // glyph. `maxLines = 2` lets longer translations fold onto a second line inside
                // the 38dp-high key.
                KenwoodKeyButton(
                    label = "✕ ${stringResource(R.string.btn_close).uppercase()}",
                    modifier = Modifier
                        .width(86.dp)
                        .height(38.dp),
                    maxLines = 2,
                    fontSize = 11.sp,
                    onClick = onClose
                )
            }

            // This thin rule separates the header from the tab row.
            HorizontalDivider(thickness = 1.dp, color = Color(0xFF262C34))

            // ── Menu Tabs ──
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // `itemsIndexed` supplies the list position as the tab's identity. A tap stores
                // that index, and `isActive` is true only for the key whose index equals the
                // stored one. With eight 42dp keys the LazyRow scrolls sideways on narrow windows.
                itemsIndexed(tabs) { index, tab ->
                    val isSel = selectedTab == index
                    // Only the icon glyph is shown. Although each `HelpTabItem` is built with a
                    // string resource, that resource is not read here.
                    KenwoodKeyButton(
                        label = tab.icon,
                        isActive = isSel,
                        modifier = Modifier.size(42.dp),
                        color = tab.accent,
                        fontSize = 13.sp,
                        scaleOnPress = false,
                        onClick = { selectedTab = index }
                    )
                }
            }

            // ── Dynamic Section Content ───────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // `when` is used as a statement with no `else`, so an index outside 0..7 renders
                // an empty body rather than failing. The section functions have no container of
                // their own: their elements become children of this Column and get its 10dp
                // spacing. The `rememberScrollState` call sits at the same spot for every tab, so
                // one scroll offset is shared. Switching tabs keeps the current offset, limited to
                // the new page's height.
                when (selectedTab) {
                    0 -> HelpSectionVfo()
                    1 -> HelpSectionSsbVoice()
                    2 -> HelpSectionCw()
                    3 -> HelpSectionFt8()
                    4 -> HelpSectionSstvWefax()
                    5 -> HelpSectionDigiWspr()
                    6 -> HelpSectionTdoa()
                    7 -> HelpSectionServers()
                }
            }

        }
    }
}

/**
 * Draws a 4x16dp accent bar followed by the title in the same accent. Defaults to `kwVfdCyan` when
 * no accent is passed, and the 4dp top padding adds space above each page heading.
 */
@Composable
fun DocSectionTitle(title: String, accent: Color = kwVfdCyan) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(16.dp)
                .background(accent, RoundedCornerShape(2.dp))
        )
        Text(
            text = title,
            color = accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Body text has a fixed light grey and a 16sp line height on 11sp type, which spaces out
 * multi-line localized paragraphs.
 */
@Composable
fun DocParagraph(text: String) {
    Text(
        text = text,
        color = Color(0xFFD0D7DE),
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
}

/**
 * The content lambda is typed as a `ColumnScope` receiver, so callers can use Column-only
 * modifiers such as `weight` on their children. Children are spaced 6dp apart inside an 8dp-padded
 * dark rounded frame.
 */
@Composable
fun DocMockCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF090C0E), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF263240), RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

/**
 * The badge is drawn on a 24dp accent circle in black text. `accent` defaults to `kwVfdCyan`,
 * which is what every section's step cards get, since none passes an accent.
 */
@Composable
fun DocStepCard(badge: String, title: String, desc: String, accent: Color = kwVfdCyan) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(kwPanelBg, RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF2A3442), RoundedCornerShape(8.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Index badge circle
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(accent, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The badge string is centred by the Box's `contentAlignment`. At 13sp, only short
            // glyphs like the circled digits used below fit the 24dp circle.
            Text(badge, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }

        // `weight(1f)` limits the text column to the width left after the badge, so long
        // descriptions wrap. `Alignment.Top` on the Row keeps the badge level with the title when
        // they do.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            // The title is white and bold, and the description below is a dimmer grey in smaller
            // type.
            Text(
                text = title,
                color = Color.White,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
            // A 14.5sp line height on 10.5sp type keeps wrapped description lines readable.
            Text(
                text = desc,
                color = Color(0xFFA0AAB4),
                fontSize = 10.5.sp,
                lineHeight = 14.5.sp
            )
        }
    }
}

// ── Content Section 1: Multi-VFO Manager ────────────────────────────────────
@Composable
fun HelpSectionVfo() {
    // Page 0 uses the same orange accent as its tab icon. Its strings come from the `manual_ch1_*`
    // resources, the chapter number being the tab index plus one.
    DocSectionTitle(stringResource(R.string.manual_ch1_title), kwGasOrange)
    // The intro paragraph sits between the page title and the mock list card.
    DocParagraph(stringResource(R.string.manual_ch1_intro))

    // Graphic representation of VFO list dialog box rows with highlighting
    DocMockCard {
        // The card's heading and the two rows below are fixed English text and sample values, not
        // string resources, so they do not change with locale.
        Text("📻 Multi-VFO Snapshot List (Up to Max 8)", color = kwGasOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // Item 1 (Active)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(kwRowActive, RoundedCornerShape(4.dp))
                .border(1.dp, kwRowActiveBd, RoundedCornerShape(4.dp))
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Each row's left group holds the status dot, name and frequency. `SpaceBetween` on
            // the outer row pushes the bracketed control glyphs to the right edge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A filled dot and white name mark the highlighted entry, paired with the
                // `kwRowActive` background and border on this row.
                Text("●", color = kwVfdCyan, fontSize = 13.sp, fontWeight = FontWeight.Black)
                Text("02 - FT8", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("14.074.000 MHz", color = kwVfdCyan, fontSize = 11.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            }
            // The bracketed glyphs only imitate control buttons. They are plain Text with no click
            // handling.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("[⚙", color = Color(0xFF88A9C5), fontSize = 11.sp)
                Text("▶", color = kwLedGreen, fontSize = 11.sp)
                Text("✕]", color = kwLedRed, fontSize = 11.sp)
            }
        }
        // Item 2
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent, RoundedCornerShape(4.dp))
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The second row repeats the first one's layout with a transparent background and no
            // border, showing the unselected look for comparison.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A hollow grey dot and a dimmer name mark this entry as not selected.
                Text("○", color = Color(0xFF6E7681), fontSize = 13.sp, fontWeight = FontWeight.Black)
                Text("15 - EAM", color = Color(0xFFC9D1D9), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("14.230.000 MHz", color = kwVfdCyan, fontSize = 11.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("[⚙", color = Color(0xFF88A9C5), fontSize = 11.sp)
                Text("▶", color = kwLedGreen, fontSize = 11.sp)
                // The close glyph here uses a literal red, while the active row above uses
                // `kwLedRed`.
                Text("✕]", color = Color(0xFFFF5252), fontSize = 11.sp)
            }
        }
    }

    // Step badges are the circled digits one to four, and each card pulls a title and description
    // pair from the chapter's resources.
    DocStepCard("❶", stringResource(R.string.manual_ch1_step1_title), stringResource(R.string.manual_ch1_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch1_step2_title), stringResource(R.string.manual_ch1_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch1_step3_title), stringResource(R.string.manual_ch1_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch1_step4_title), stringResource(R.string.manual_ch1_step4_desc))
    // A second mock card follows the steps. Its whole body comes from `DocMockCardContent`.
    DocMockCard { DocMockCardContent() }
}

// ── Content Section 2: SSB & Voice Microphone ───────────────────────────────
@Composable
fun HelpSectionSsbVoice() {
    // Page 1 uses the green accent of its tab icon and reads `manual_ch2_*` strings.
    DocSectionTitle(stringResource(R.string.manual_ch2_title), kwLedGreen)
    DocParagraph(stringResource(R.string.manual_ch2_intro))

    // VU bars and Ptt overlay visual guide
    DocMockCard {
        // Everything inside this card is decorative: fixed English labels and hard-coded bar
        // heights, with no live audio data behind them.
        Text("🎙️ Right Side Transmitter VU Visual Meter", color = kwLedGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        
        // VFO Spectrum snapshot demo
        Column(modifier = Modifier.fillMaxWidth().background(Color.Black, RoundedCornerShape(4.dp)).padding(4.dp)) {
            // This Column wraps the caption, the spectrum box and the waveform strip on a black
            // rounded panel.
            Text("SSB / USB TX MODE ACTIVATED - VFO 1.250 kHz BW", color = kwVfdCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // The box is 32dp high, and the row inside loses 2dp to bottom padding, leaving 30dp
            // for bars.
            Box(modifier = Modifier.fillMaxWidth().height(32.dp).background(Color(0xFF030609), RoundedCornerShape(2.dp))) {
                // Simulated spectrum amplitude spikes
                Row(modifier = Modifier.fillMaxSize().padding(bottom = 2.dp, start = 1.dp, end = 1.dp), verticalAlignment = Alignment.Bottom) {
                    // Each pair is a bar height out of 32 and its colour. `fillMaxHeight(hPct /
                    // 32f)` turns 32 into the full 30dp and, for example, 16 into 0.5, or 15dp.
                    // `weight(1f)` splits the width evenly over the twelve bars. Padding before
                    // `background` leaves a 1dp gap on each side of every bar.
                    listOf(
                        6 to kwVfdCyan, 10 to kwVfdCyan, 16 to kwLedAmber, 24 to kwLedGreen,
                        32 to kwLedGreen, 28 to kwLedGreen, 20 to kwVfdCyan, 14 to kwVfdCyan,
                        10 to kwGasOrange, 12 to kwGasOrange, 18 to kwLedGreen, 24 to kwLedGreen
                    ).forEach { (hPct, clr) ->
                        Box(modifier = Modifier.weight(1f).fillMaxHeight(hPct / 32f).padding(horizontal = 1.dp).background(clr, RoundedCornerShape(1.dp)))
                    }
                }
            }
            // micro waveform preview
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp).height(6.dp).background(Color(0xFF0D1216), RoundedCornerShape(1.dp)), contentAlignment = Alignment.Center) {
                // The 6dp strip has the same layout idea at a smaller scale.
                Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // `repeat(12)` indexes a twelve-entry list, so the count and the list length
                    // must match. Each value is divided by 6, the largest entry: a 3 fills half
                    // the strip (3dp), and a 6 fills it all.
                    repeat(12) { i ->
                        val hVal = listOf(2, 3, 5, 4, 6, 5, 3, 5, 4, 2, 3, 4)[i]
                        // Each bar is `kwLedGreen` at 70% alpha, so the dark strip shows through
                        // slightly.
                        Box(modifier = Modifier.weight(1f).fillMaxHeight(hVal / 6f).padding(horizontal = 1.dp).background(kwLedGreen.copy(alpha = 0.7f), RoundedCornerShape(1.dp)))
                    }
                }
            }
        }

        // Large PTT Key Button simulation
        Box(
            modifier = Modifier.fillMaxWidth().height(42.dp).background(kwLedRed, RoundedCornerShape(4.dp)).border(2.dp, Color.White, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The newline splits the label into two centred lines, and the 13sp line height keeps
            // them tight inside the 42dp red box.
            Text("PTT\nTAP TO SEND", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, lineHeight = 13.sp)
        }
    }

    // Four step cards follow the mock card, each reading a `manual_ch2_step*` title and
    // description pair.
    DocStepCard("❶", stringResource(R.string.manual_ch2_step1_title), stringResource(R.string.manual_ch2_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch2_step2_title), stringResource(R.string.manual_ch2_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch2_step3_title), stringResource(R.string.manual_ch2_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch2_step4_title), stringResource(R.string.manual_ch2_step4_desc))
}

// ── Content Section 3: CW Morse Key Transceiver ─────────────────────────────
@Composable
fun HelpSectionCw() {
    // Page 2 uses the cyan accent of its tab icon and reads `manual_ch3_*` strings.
    DocSectionTitle(stringResource(R.string.manual_ch3_title), kwVfdCyan)
    DocParagraph(stringResource(R.string.manual_ch3_intro))

    // Morse log history and letter table
    DocMockCard {
        // This heading, the letter table and the keyer row are fixed text, not resources.
        Text("📖 Integrated Mores Dit-Dash Translator", color = kwVfdCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        
        // Reference morse grid values
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both table columns take `weight(1f)`, so each gets half the card width minus the 4dp
            // gap.
            Column(modifier = Modifier.weight(1f).background(Color(0xFF040508), RoundedCornerShape(4.dp)).padding(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("A ►  · −", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("B ►  − · · ·", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("C ►  − · − ·", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                // The Q row is the one entry drawn in amber and bold, standing out from the grey
                // rows around it.
                Text("Q ►  − − · −", color = kwLedAmber, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("R ►  · − ·", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            // The second column lists one letter and four digits in the same style as the first.
            Column(modifier = Modifier.weight(1f).background(Color(0xFF040508), RoundedCornerShape(4.dp)).padding(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Y ►  − · − −", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("0 ►  − − − − −", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("1 ►  · − − − −", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("4 ►  · · · · −", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Text("8 ►  − − − · ·", color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }

        // Virtual Morse Keyer console
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // In the keyer row, the two-line labels sit at the ends. The orange bar between them
            // takes all remaining width through `weight(1f)`.
            Text("IAMBIC\nSQUARE", color = kwVfdCyan, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            Box(modifier = Modifier.weight(1f).height(16.dp).background(kwGasOrange, RoundedCornerShape(2.dp)))
            Text("SPEED\n92 WPM", color = kwLedAmber, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        }
    }

    // Four step cards, each reading a `manual_ch3_step*` title and description pair.
    DocStepCard("❶", stringResource(R.string.manual_ch3_step1_title), stringResource(R.string.manual_ch3_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch3_step2_title), stringResource(R.string.manual_ch3_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch3_step3_title), stringResource(R.string.manual_ch3_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch3_step4_title), stringResource(R.string.manual_ch3_step4_desc))
}

// ── Content Section 4: FT8 / FT4 ────────────────────────────────────────────
@Composable
fun HelpSectionFt8() {
    // This colour literal repeats the FT tab's accent in the tab list, so changing one without the
    // other makes the page heading and its tab icon differ.
    DocSectionTitle(stringResource(R.string.manual_ch4_title), Color(0xFFBF5AF2))
    DocParagraph(stringResource(R.string.manual_ch4_intro))

    // This page has only three steps and no mock card.
    DocStepCard("❶", stringResource(R.string.manual_ch4_step1_title), stringResource(R.string.manual_ch4_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch4_step2_title), stringResource(R.string.manual_ch4_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch4_step3_title), stringResource(R.string.manual_ch4_step3_desc))
}

// ── Content Section 5: SSTV & WEFAX ─────────────────────────────────────────
@Composable
fun HelpSectionSstvWefax() {
    // Page 4 reuses the orange accent of the first page, matching its tab icon. It has text only:
    // an intro and four steps.
    DocSectionTitle(stringResource(R.string.manual_ch5_title), kwGasOrange)
    DocParagraph(stringResource(R.string.manual_ch5_intro))

    // The step cards read `manual_ch5_step*` pairs in badge order.
    DocStepCard("❶", stringResource(R.string.manual_ch5_step1_title), stringResource(R.string.manual_ch5_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch5_step2_title), stringResource(R.string.manual_ch5_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch5_step3_title), stringResource(R.string.manual_ch5_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch5_step4_title), stringResource(R.string.manual_ch5_step4_desc))
}

// ── Content Section 6: Digital & WSPR Tools ──────────────────────────────────
@Composable
fun HelpSectionDigiWspr() {
    // Page 5 uses cyan like its tab icon. It has three text-only steps from `manual_ch6_*`.
    DocSectionTitle(stringResource(R.string.manual_ch6_title), kwVfdCyan)
    DocParagraph(stringResource(R.string.manual_ch6_intro))

    // The step cards follow the intro paragraph directly, with no mock card between them.
    DocStepCard("❶", stringResource(R.string.manual_ch6_step1_title), stringResource(R.string.manual_ch6_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch6_step2_title), stringResource(R.string.manual_ch6_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch6_step3_title), stringResource(R.string.manual_ch6_step3_desc))
}

// ── Content Section 7: TDOA Location Telemetry ──────────────────────────────
@Composable
fun HelpSectionTdoa() {
    // Page 6 uses amber like its tab icon. It has an intro and four steps from `manual_ch7_*`.
    DocSectionTitle(stringResource(R.string.manual_ch7_title), kwLedAmber)
    DocParagraph(stringResource(R.string.manual_ch7_intro))

    // Each card's badge is paired with the resource of the same step number.
    DocStepCard("❶", stringResource(R.string.manual_ch7_step1_title), stringResource(R.string.manual_ch7_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch7_step2_title), stringResource(R.string.manual_ch7_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch7_step3_title), stringResource(R.string.manual_ch7_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch7_step4_title), stringResource(R.string.manual_ch7_step4_desc))
}

// ── Content Section 8: Server Selection ──────────────────────────────────────
@Composable
fun HelpSectionServers() {
    // Page 7, the last `when` branch, uses green like its tab icon. It has an intro and four steps
    // from `manual_ch8_*`.
    DocSectionTitle(stringResource(R.string.manual_ch8_title), kwLedGreen)
    DocParagraph(stringResource(R.string.manual_ch8_intro))

    // Adding a ninth page would need a new entry in the tab list and a matching index branch in
    // the `when`.
    DocStepCard("❶", stringResource(R.string.manual_ch8_step1_title), stringResource(R.string.manual_ch8_step1_desc))
    DocStepCard("❷", stringResource(R.string.manual_ch8_step2_title), stringResource(R.string.manual_ch8_step2_desc))
    DocStepCard("❸", stringResource(R.string.manual_ch8_step3_title), stringResource(R.string.manual_ch8_step3_desc))
    DocStepCard("❹", stringResource(R.string.manual_ch8_step4_title), stringResource(R.string.manual_ch8_step4_desc))
}
