/*
 * Draws one category title as a lazy-list item: the name in upper case after a ▸ marker, in bold
 * kwVfdCyan monospace with small top and bottom padding. Content must be called inside a
 * LazyItemScope.
 */
package com.welmevio.welmevio_sdr

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class DigitalModesCategoryHeader(
    private val category: String
) {
    @Composable
    fun LazyItemScope.Content() {
        // Locale.ROOT keeps the result the same on every device; a Turkish locale, for example,
        // would otherwise turn 'i' into a dotted capital.
        val upperCase = category.uppercase(Locale.ROOT)
        Text(
            text = "▸ $upperCase",
            color = kwVfdCyan,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Black,
            fontSize = 13.5.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
        )
    }
}
