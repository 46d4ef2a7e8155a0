/*
 * Holds one help tab's title string resource id, icon text and Compose accent color.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.ui.graphics.Color

data class HelpTabItem(val titleResId: Int, val icon: String, val accent: Color)
