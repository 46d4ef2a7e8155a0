/*
 * Shows a spectrogram bitmap produced by the engine inside a zoomable, pannable canvas, with two
 * rows of controls above it. Engine state arrives through collected flows, and each button writes
 * straight back to the engine's mutable flows or calls its save method, so the engine alone holds
 * the settings. Preset buttons hand an AM mode and a frequency to the caller's callback instead of
 * tuning anything here. The SENS button steps its boost through 1, 2, 3, 4 and then back to 1.
 * Zoom and pan are local remembered state that only changes how the image is drawn.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ==========================================
// PIANOLA VISOR Y PIRATERÍA AM
// ==========================================
@Composable
fun SpectralStegoWorkspaceView(
    engine: SpectralStegoEngine,
    currentFreq: Double,
    onSetModeAndFreq: (String, Double) -> Unit // Modo y frecuencia a sintonizar
) {
    // A null bitmap leaves the canvas empty, showing only its dark background and border.
    val bmp by engine.bitmapFlow.collectAsState()
    // If the engine redraws into the same Bitmap instance, the bitmap flow may not emit again, so
    // this counter is the value that signals a redraw to the canvas below.
    val tick by engine.bitmapTick.collectAsState() // Cambia cuando el bitmap se redibuja
    val currentPalette by engine.activePalette.collectAsState()
    val musicSubtractEnabled by engine.musicSubtractFilter.collectAsState()
    val sensBoost by engine.sensitivityBoost.collectAsState()
    val context = LocalContext.current

    // These values survive recomposition but reset to 1x with no offset whenever this view leaves
    // and re-enters composition.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    // Toda la interfaz espectral distribuida a lo ancho sin duplicar cartuchos
    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // --- FILA 1: BOTONES DE PIRATERÍA DISTRIBUIDOS ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each entry pairs a label with a frequency, and only the label's first word is shown.
            // The sub-label truncates the frequency, so 6205.9 reads "6205k AM". A button counts
            // as active when the current frequency is within 1.0 of its own: 6205.5 against 6205.0
            // differs by 0.5 and is highlighted.
            SpectralStegoEngine.PIRATE_FREQS.forEach { (l, f) ->
                val p = l.substringBefore(" "); val sub = "${f.toInt()}k AM"; val isActive =
                kotlin.math.abs(currentFreq - f) < 1.0
                // Style 3 marks the active preset and style 0 the rest. Tapping one only reports
                // "AM" and the frequency, so the highlight moves only after the caller feeds back
                // a new currentFreq.
                KenwoodKeyButton(
                    label = p,
                    subLabel = sub,
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp),
                    style = if (isActive) 3 else 0,
                    fontSize = 9.sp,
                    subFontSize = 7.sp,
                    onClick = { onSetModeAndFreq("AM", f) })
            }
        }

        // --- FILA 2: BOTONES DE SUBTRACT MUSIC, SENS, PALETA Y SAVE ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Botón SUBTRACT MUSIC
            val filterText =
                "🎵 " + stringResource(R.string.filter_cat_ssb_voice) + ": " + stringResource(
                    if (musicSubtractEnabled) R.string.label_on else R.string.label_off
                )
            // The toggle writes the negation of the value captured at this composition, and the
            // label and style follow once the flow updates.
            KenwoodKeyButton(
                label = filterText, subLabel = "SUBTRACT MUSIC", modifier = Modifier
                    .weight(1.2f)
                    .height(36.dp), style = if (musicSubtractEnabled) 3 else 0, fontSize = 9.5.sp,
                onClick = { engine.musicSubtractFilter.value = !musicSubtractEnabled })

            // Botón SENS
            KenwoodKeyButton(
                label = "SENS: x${sensBoost}",
                subLabel = "CONTRAST",
                modifier = Modifier
                    .weight(0.8f)
                    .height(36.dp),
                style = 1,
                fontSize = 9.5.sp,
                onClick = { engine.sensitivityBoost.value = if (sensBoost < 4) sensBoost + 1 else 1 })

            // Botón PALETA
            val paletteIcon = currentPalette.icon
            // The palette name is cut to 8 characters so it fits the narrow sub-label.
            val paletteLabel = currentPalette.label.take(8)
            // Palettes cycle in enum declaration order and wrap from the last back to the first.
            // If the current palette is somehow not found, indexOf returns -1, and -1 + 1 = 0
            // selects the first palette.
            KenwoodKeyButton(
                label = "$paletteIcon PALETTE",
                subLabel = paletteLabel,
                modifier = Modifier
                    .weight(1.0f)
                    .height(36.dp),
                style = 1,
                fontSize = 9.5.sp,
                onClick = {
                    val allPalettes = StegoPalette.values()
                    val nextIndex = (allPalettes.indexOf(currentPalette) + 1) % allPalettes.size
                    engine.activePalette.value = allPalettes[nextIndex]
                })

            // Botón SAVE
            KenwoodKeyButton(
                label = "💾",
                subLabel = stringResource(R.string.btn_save).uppercase(),
                modifier = Modifier
                    .width(44.dp)
                    .height(36.dp),
                style = 3,
                fontSize = 10.sp,
                onClick = { engine.saveImage(context) })
        }

        // Fila inferior: LIENZO GRÁFICO DE INTELIGENCIA PELADO E INDEPENDIENTE
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color(0xFF020406), RoundedCornerShape(8.dp))
                .border(1.dp, kwGasOrange, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .pointerInput(Unit) {
                    // Each gesture step multiplies the zoom, and the result is clamped to 0.8–5.0,
                    // so a 0.5 pinch at 1.0x stops at 0.8. Pan adds raw pixel deltas with no bound
                    // and no adjustment for the zoom level, while the centroid and rotation
                    // arguments are ignored.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(0.8f, 5.0f)
                        offsetX += pan.x
                        offsetY += pan.y
                    }
                }, contentAlignment = Alignment.Center
        ) { // Leer tick fuerza la recomposición cuando el bitmap cambia
            // The bare read of tick makes this block depend on the redraw counter. FillBounds
            // stretches the bitmap to the box without keeping its aspect ratio.
            tick; bmp?.let { b ->
                val accDesc = stringResource(R.string.stego_waiting)
                Image(
                    bitmap = b.asImageBitmap(),
                    contentDescription = accDesc,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Applying the transform in a graphics layer changes only how the
                            // image is drawn, not its layout. Scaling happens around the layer's
                            // default center origin.
                            scaleX = scale; scaleY = scale; translationX = offsetX; translationY = offsetY
                        },
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}
