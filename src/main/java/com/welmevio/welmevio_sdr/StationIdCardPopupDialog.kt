/*
 * Shows a modal ID card for the station currently selected in StationLookupManager. It reads four
 * values from the manager as Compose state: popup visibility, station profile, photo bitmap and
 * QRZ login. Any new emission recomposes the card. Nothing is drawn unless the popup is visible
 * and a profile exists. Tapping outside, pressing back, the header key and the close key all call
 * StationLookupManager.closeIdCard. The card stacks a header, a photo pane, the operator's details
 * and three action keys. One key sends the station's fields, plus the caller's frequency and mode,
 * to StationLogbookManager.quickLogStation; another opens the callsign's QRZ page in a browser.
 */
package com.welmevio.welmevio_sdr

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The frequency and mode parameters are used only by the log key, as its subtitle and as the
 * values written into the logbook entry. The dialog never changes them.
 */
@Composable
fun StationIdCardPopupDialog(currentFreqKhz: Double = 7110.0, currentMode: String = "LSB") {
    // All four flows are collected before the early return. That keeps the subscriptions in place
    // while the card is hidden, so a later visibility or profile change brings the card back
    // through recomposition.
    val isVisible by StationLookupManager.isPopupVisible.collectAsState()
    val profile by StationLookupManager.selectedStation.collectAsState()
    val bitmap by StationLookupManager.selectedBitmap.collectAsState()
    val qrzLogged by StationLookupManager.qrzLoggedIn.collectAsState()
    val context = LocalContext.current

    // Returning without emitting anything removes the Dialog from composition, which closes its
    // window. The null check on profile is also required because every section below reads its
    // fields.
    if (!isVisible || profile == null) return
    // The assertion holds because the line above returned on null. A delegated state property
    // can't be smart-cast, so the non-null value is copied into a local for the rest of the body.
    val st = profile!!

    Dialog(
        onDismissRequest = { StationLookupManager.closeIdCard() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Modifier order matters here: background and border come before padding, so the 14dp
        // padding insets the content inside the cyan border instead of pushing the border outward.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .background(Color(0xFF0C0E12), RoundedCornerShape(16.dp))
                .border(2.dp, kwVfdCyan, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header: flag, callsign and close key
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(st.flag, fontSize = 26.sp)
                    Column {
                        Text(
                            st.callsign,
                            color = kwLedGreen,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                        // The subtitle's string and colour both switch on qrzLogged, so the card
                        // shows whether the data came from a logged-in or a guest lookup.
                        Text(
                            stringResource(if (qrzLogged) R.string.qrz_card_title_logged else R.string.qrz_card_title_guest),
                            color = if (qrzLogged) kwLedGreen else kwVfdCyan,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                KenwoodKeyButton(
                    "\u2715",
                    modifier = Modifier.width(46.dp).height(40.dp),
                    style = 2,
                    onClick = { StationLookupManager.closeIdCard() }
                )
            }

            HorizontalDivider(thickness = 1.dp, color = Color(0xFF28303D))

            // Photo area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(235.dp)
                    .background(Color(0xFF05070A), RoundedCornerShape(10.dp))
                    .border(1.5.dp, Color(0xFF343E4D), RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The pane picks exactly one state in order: bitmap, then loading, then
                // placeholder. A profile with a bitmap and isLoading still true shows the photo;
                // no bitmap with isLoading false shows the flag placeholder.
                if (bitmap != null) {
                    // The non-null assertion is needed for the same delegated-property reason as
                    // above. ContentScale.Fit keeps the whole photo visible and letterboxes it
                    // inside the 235dp-high pane.
                    Image(
                        bitmap = bitmap!!.asImageBitmap(),
                        contentDescription = st.callsign,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else if (st.isLoading) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(38.dp), color = kwVfdCyan)
                        Text(
                            stringResource(R.string.qrz_loading_photo),
                            color = kwVfdCyan,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(st.flag, fontSize = 64.sp)
                        Text(
                            stringResource(R.string.qrz_no_photo),
                            color = Color.Gray,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // The locator badge is aligned to the top-right of the Box and drawn after the
                // photo, so it sits on top of it. An empty locator, or one equal to the six-dash
                // placeholder, hides the badge.
                if (st.locator.isNotEmpty() && st.locator != "------") {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(Color(0xDD0A0E14), RoundedCornerShape(6.dp))
                            .border(1.dp, kwVfdCyan, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(
                            "\ud83d\uddfa\ufe0f [" + st.locator + "]",
                            color = kwVfdCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            // Operator details
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF14181F), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFF2C3542), RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // An empty name falls back to the callsign, so the operator line is never blank; a
                // present name is shown uppercased.
                Text(
                    "\ud83d\udc64 " + stringResource(
                        R.string.qrz_op_label,
                        if (st.name.isNotEmpty()) st.name.uppercase() else st.callsign
                    ),
                    color = kwGasOrange,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the city text only the width left over after the local
                    // time. As a result, a long city name is the part that gets ellipsised, and
                    // the time stays whole.
                    Text(
                        "\ud83d\udccd " + stringResource(
                            R.string.qrz_qth_label,
                            if (st.city.isNotEmpty()) st.city.uppercase() else "---"
                        ),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The local time is shown only when non-empty, and then the city takes the
                    // full row.
                    if (st.localTimeInfo.isNotEmpty()) {
                        Text(
                            st.localTimeInfo,
                            color = kwVfdCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                // Unlike the city, which shows "---" when empty, the country line is dropped
                // entirely when empty.
                if (st.country.isNotEmpty()) {
                    Text(
                        "\ud83c\udf0d " + stringResource(R.string.qrz_cty_label, st.country.uppercase()),
                        color = Color(0xFFB0BAC6),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Action keys
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The arguments are positional: label, subtitle, modifier, style, font size. The
                // subtitle truncates the frequency, so 7110.9 shows as "7110k LSB", while the log
                // entry receives the unrounded 7110.9. Logging does not close the dialog.
                KenwoodKeyButton(
                    "\ud83d\udcdd " + stringResource(R.string.btn_log).uppercase(),
                    "${currentFreqKhz.toInt()}k $currentMode",
                    Modifier.weight(1f).height(46.dp),
                    3,
                    11.5.sp,
                    onClick = {
                        StationLogbookManager.quickLogStation(
                            st.callsign,
                            currentFreqKhz,
                            currentMode,
                            st.name,
                            st.city,
                            st.locator
                        )
                    }
                )
                // The callsign is appended to the profile path unencoded. Any Throwable from
                // parsing the Uri or starting the activity is caught and discarded, for example
                // when no app handles the view intent. In that case the card stays open and
                // nothing is shown.
                KenwoodKeyButton(
                    "\ud83c\udf10 QRZ.COM",
                    "BROWSER",
                    Modifier.weight(1f).height(46.dp),
                    1,
                    11.5.sp,
                    onClick = {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.qrz.com/db/" + st.callsign))
                            context.startActivity(intent)
                        } catch (e: Throwable) {
                        }
                    }
                )
                // The close key has a fixed 76dp width; the log and QRZ keys split the remaining
                // row width equally through their weight(1f).
                KenwoodKeyButton(
                    stringResource(R.string.btn_close).uppercase(),
                    "BACK",
                    Modifier.width(76.dp).height(46.dp),
                    2,
                    11.sp,
                    onClick = { StationLookupManager.closeIdCard() }
                )
            }
        }
    }
}
