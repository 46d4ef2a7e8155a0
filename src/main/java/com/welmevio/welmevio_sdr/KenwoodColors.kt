package com.welmevio.welmevio_sdr

import androidx.compose.ui.graphics.Color

// The front panel's colours: dark chassis and panels, the cyan/amber fluorescent display, green,
// amber, red and cyan LEDs and the orange accent.
val kwChassisBg = Color(0xFF0B0D10)
val kwPanelBg = Color(0xFF161B22)
val kwRadioBodyLift = Color(0xFF1E252E)
val kwUnselectedBorder = Color(0xFF3A4350)
val kwVfdGlass = Color(0xFF06120F)
val kwVfdCyan = Color(0xFF3DE8F0)
val kwVfdAmber = Color(0xFFFFB84D)
val kwAmberSurface = Color(0xFF2E2210)
val kwGasOrange = Color(0xFFFF8A1E)
val kwLedGreen = Color(0xFF39E66B)
val kwLedAmber = Color(0xFFFFC02E)
val kwLedRed = Color(0xFFFF4438)
val kwLedCyan = Color(0xFF4FD8FF)
val kwRowActive = Color(0xFF10303A)
val kwRowActiveBd = Color(0xFF3DE8F0)
