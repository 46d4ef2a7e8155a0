/*
 * Draws a dialog panel of step-size buttons laid out two per row, followed by a full-width close
 * button. Picking a step stores its index in stepIndex, calls alignFrequencyToStep with the
 * caller's VFO, frequency, bandwidth, mode and workspace state, then hides the dialog by clearing
 * showStepDialog. The caller owns all of these state holders, and clicks change them in place. The
 * step matching currentStepHz shows the active label instead of its Hz value.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StepDialogContent(
    stepOptions: List<Pair<Int, String>>,
    currentStepHz: Int,
    isOnline: Boolean,
    client: KiwiClient,
    stepIndex: MutableIntState,
    activeVfo: MutableIntState,
    freqA: MutableDoubleState,
    freqB: MutableDoubleState,
    bwOptions: List<Pair<Int, String>>,
    mode: MutableState<String>,
    bwIdx: MutableIntState,
    currentWorkspace: MutableState<RadioWorkspace>,
    autoBandPlanEnabled: MutableState<Boolean>,
    showStepDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(0.92f).background(Color(0xFF14171C), RoundedCornerShape(12.dp))
            .border(2.dp, kwGasOrange, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "🎯 " + stringResource(R.string.vfo_step_dialog_title),
            color = kwGasOrange,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace
        )
        // Splits the options into pairs, so five options give rows of 2, 2 and 1. The lone button
        // in the last row takes the whole width, because it is the only weighted child.
        val rows = stepOptions.chunked(2)
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (value, label) ->
                    val isCurrent = value == currentStepHz
                    // Other buttons show the raw step value, so a value of 500 reads "500 Hz",
                    // while the option's own label is passed separately.
                    val buttonText = if (isCurrent) stringResource(R.string.btn_active) else "$value Hz"
                    // The lambda is rebuilt only when value, isOnline or client change. The state
                    // holders it captures are read when the button is clicked, so it uses their
                    // current values.
                    val onClick = remember(value, isOnline, client) {
                        {
                            // If two options share the same Hz value, the index of the first one
                            // is stored.
                            val idx = stepOptions.indexOfFirst { it.first == value }
                            stepIndex.intValue = idx
                            alignFrequencyToStep(
                                activeVfo = activeVfo,
                                freqA = freqA,
                                freqB = freqB,
                                bwOptions = bwOptions,
                                isOnline = isOnline,
                                client = client,
                                mode = mode,
                                bwIdx = bwIdx,
                                currentWorkspace = currentWorkspace,
                                autoBandPlanEnabled = autoBandPlanEnabled,
                                stepHz = value
                            )
                            // The dialog closes only after the frequency has been aligned, so the
                            // click applies the step before dismissing.
                            showStepDialog.value = false
                        }
                    }
                    KenwoodKeyButton(
                        label,
                        buttonText,
                        Modifier.weight(1f).height(44.dp),
                        if (isCurrent) 3 else 0,
                        13.sp,
                        onClick = onClick
                    )
                }
            }
        }
        val closeLabel = stringResource(R.string.btn_close).uppercase()
        // Created once with no keys, because it only writes to showStepDialog.
        val onCloseClick = remember {
            {
                showStepDialog.value = false
            }
        }
        // Passes null as the second text, so the close button shows just its upper-cased label.
        KenwoodKeyButton(closeLabel, null, Modifier.fillMaxWidth().height(42.dp), 2, 12.5.sp, onClick = onCloseClick)
    }
}
