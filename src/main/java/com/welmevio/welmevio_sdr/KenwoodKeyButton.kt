/*
 * Draws a transceiver-style key whose face, text and edge colours are derived from style, color
 * and isActive, and hands touch handling to kenwoodKeyButtonGesture inside awaitEachGesture. The
 * gesture receives the isHoldPressed state, which the key reads to shrink and brighten itself. The
 * latest onClick is kept in rememberUpdatedState, so both the gesture and the accessibility click
 * action call the current lambda even though pointerInput never restarts. darkFieldColors supplies
 * matching OutlinedTextField colours for the dark panel.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A transceiver key: a dark rounded key with its label and an optional small sub-label, and an LED
 * strip along its top edge. `style` 0 is a normal key, 1 an alternate (amber) key, 2 a close/stop
 * (red) key and 3 an active key, lit in `color`; `isActive` lights the LED of any style. A press
 * clicks at once and a held key repeats the click (kenwoodKeyButtonGesture).
 */
@Composable
fun KenwoodKeyButton(
    label: String,
    subLabel: String? = null,
    modifier: Modifier = Modifier,
    style: Int = 0,
    fontSize: TextUnit = 11.sp,
    subFontSize: TextUnit = 8.sp,
    maxLines: Int = 1,
    color: Color = kwLedGreen,
    isActive: Boolean = false,
    scaleOnPress: Boolean = true,
    onClick: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // remember keeps the pressed state across recompositions. It is handed to the gesture and read
    // below for the scale and gradient.
    val isHoldPressed = remember { mutableStateOf(false) }
    // The pointerInput block is keyed on Unit and captured once, so it must read onClick through
    // this State to see a lambda that changes on recomposition.
    val currentOnClick = rememberUpdatedState(onClick)
    // A key is lit for style 3 or for any style when isActive is set.
    val lit = style == 3 || isActive
    // Style 3 blends the body colour 35% toward color, so the face tints with the LED colour. Any
    // style other than 1, 2 or 3 falls back to the normal face.
    val face = when (style) {
        1 -> Color(0xFF3A2C16)
        2 -> Color(0xFF4A1C1A)
        3 -> lerp(kwRadioBodyLift, color, 0.35f)
        else -> Color(0xFF2A313B)
    }
    // Order matters here: style 3 is checked before lit, so an active key keeps white text, while
    // a lit key of another style takes color for its text.
    val textColor = when {
        style == 3 -> Color.White
        lit -> color
        style == 1 -> kwLedAmber
        style == 2 -> Color(0xFFFFC9C4)
        else -> Color(0xFFE6EAEE)
    }
    // Being lit overrides the style, so any lit key gets a border in color.
    val edge = when {
        lit -> color
        style == 1 -> Color(0xFF6A5024)
        style == 2 -> Color(0xFF8A2A24)
        else -> kwUnselectedBorder
    }
    // Reading the state here, outside the graphicsLayer lambda, makes a press recompose the key,
    // which also refreshes the gradient.
    val pressed = isHoldPressed.value
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .graphicsLayer {
                // The key shrinks to 94% only when scaleOnPress is true and the key is held.
                val scale = if (scaleOnPress && pressed) 0.94f else 1f
                scaleX = scale
                scaleY = scale
            }
            .background(
                Brush.verticalGradient(
                    listOf(lerp(face, Color.White, if (pressed) 0.2f else 0.08f), lerp(face, Color.Black, 0.35f))
                ),
                shape
            )
            .border(1.dp, edge, shape)
            .semantics(mergeDescendants = true) {
                // The key reports itself as a button, and merging descendants makes the label and
                // sub-label read as one node.
                role = Role.Button
                // This calls the current onClick directly, not through the gesture, and returns
                // true to report the action as handled.
                onClick { currentOnClick.value(); true }
            }
            .pointerInput(Unit) {
                // Because the key never changes, haptic and scope are captured once, and only
                // State values reflect later changes.
                awaitEachGesture { kenwoodKeyButtonGesture(haptic, scope, isHoldPressed, currentOnClick) }
            }
            .padding(horizontal = 3.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // This is the LED strip, a 14 by 2 dp bar at the top centre, dim grey when the key is
        // unlit.
        Box(
            Modifier.align(Alignment.TopCenter).width(14.dp).height(2.dp)
                .background(if (lit) color else Color(0xFF232931), RoundedCornerShape(1.dp))
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The line height of 1.15 times fontSize keeps labels set to span more than one line
            // compact.
            Text(
                text = label,
                color = textColor,
                fontSize = fontSize,
                lineHeight = fontSize * 1.15f,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis
            )
            // The sub-label appears only when given, as a single line in textColor at 75% alpha.
            if (subLabel != null) {
                Text(
                    text = subLabel,
                    color = textColor.copy(alpha = 0.75f),
                    fontSize = subFontSize,
                    lineHeight = subFontSize * 1.15f,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Text field colours for the dark panel: light text, cyan focus, dim border. */
@Composable
fun darkFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color(0xFFE6EAEE),
    focusedContainerColor = Color(0xFF0E1218),
    unfocusedContainerColor = Color(0xFF0E1218),
    cursorColor = kwVfdCyan,
    focusedBorderColor = kwVfdCyan,
    unfocusedBorderColor = kwUnselectedBorder
)
