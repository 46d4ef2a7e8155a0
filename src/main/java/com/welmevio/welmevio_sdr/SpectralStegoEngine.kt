/*
 * Turns a PCM stream into a wrapping spectrogram bitmap and publishes snapshots through state
 * flows. feedPcm fills a 1024-sample ring, and every 256 samples renderSpectralColumn windows it,
 * measures 512 frequency rows with Goertzel filters, subtracts a per-row background average and
 * paints one palette-coloured column. Palette, filter and boost flows are read once per column, so
 * changes apply from the next column. saveImage writes the latest snapshot as PNG, and clear
 * resets the image and backgrounds.
 */
package com.welmevio.welmevio_sdr

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

class SpectralStegoEngine(private val sampleRate: Int = 12000) {

    /**
     * Holds an immutable copy of the working bitmap, replaced at init, on clear and every third
     * column; bitmapTick counts only those periodic publishes.
     */
    val bitmapFlow = MutableStateFlow<Bitmap?>(null)
    val bitmapTick = MutableStateFlow(0L)
    val activePalette = MutableStateFlow(StegoPalette.CYBER_CYAN)
    val musicSubtractFilter = MutableStateFlow(true)
    /**
     * Multiplies each row's contrast, so a larger value reaches full brightness with a smaller
     * rise above background.
     */
    val sensitivityBoost = MutableStateFlow(2)

    private val fftSize = 1024
    private val hopSize = 256
    private val width = 640
    private val height = 512

    private val workingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var curCol = 0
    /**
     * Holds the newest 1024 samples; ringPos is the next write slot and therefore also the oldest
     * sample.
     */
    private val ring = FloatArray(fftSize)
    private var ringPos = 0
    private var samplesAcc = 0

    private val hann = FloatArray(fftSize) { i ->
        (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (fftSize - 1))).toFloat()
    }
    private val dftReal = FloatArray(fftSize)
    private val dftImag = FloatArray(fftSize)
    private val musicFloor = FloatArray(height) { 0.01f }

    init {
        workingBitmap.eraseColor(Color.BLACK)
        bitmapFlow.value = workingBitmap.copy(Bitmap.Config.ARGB_8888, false)
    }

    fun feedPcm(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        for (s in pcm) {
            // Scales each sample to roughly -1..1.
            ring[ringPos] = s / 32768f
            ringPos = (ringPos + 1) % fftSize
            samplesAcc++
            if (samplesAcc >= hopSize) {
                samplesAcc = 0
                renderSpectralColumn()
            }
        }
    }

    private fun renderSpectralColumn() {
        // This equals ringPos, so the window is read from oldest to newest sample.
        val start = (ringPos - fftSize + ring.size) % ring.size
        for (i in 0 until fftSize) {
            val idx = (start + i) % ring.size
            dftReal[i] = ring[idx] * hann[i]
            dftImag[i] = 0f
        }

        // Rows cover the 200..4200 Hz audio band
        val startBin = fftSize * 200 / sampleRate
        // At 12000 Hz, startBin is 17 and maxBin is 358, giving 341 usable bins of about 11.7 Hz
        // each.
        val maxBin = fftSize * 4200 / sampleRate
        val usableBins = maxBin - startBin

        val colPixels = IntArray(height)
        val palette = activePalette.value
        val subtractMusic = musicSubtractFilter.value
        val boost = sensitivityBoost.value.toFloat()

        // Row y uses bin y*341/512+17 with integer division: y=0 gives bin 17 (about 199 Hz), and
        // y=511 gives bin 357 (about 4184 Hz), so neighbouring rows often share a bin. Each row
        // makes a full 1024-step pass.
        for (y in 0 until height) {
            // Goertzel filter for the bin mapped to this row
            val coeff = (2.0 * Math.cos(2.0 * Math.PI * (y * usableBins / height + startBin) / fftSize)).toFloat()
            var q1 = 0f; var q2 = 0f
            for (bin in 0 until fftSize) {
                val q0 = coeff * q1 - q2 + dftReal[bin]
                q2 = q1; q1 = q0
            }
            // The clamp keeps float rounding from handing sqrt a tiny negative value.
            val mag = sqrt((q1 * q1 + q2 * q2 - q1 * q2 * coeff).coerceAtLeast(0f))

            // Slow running average tracks the steady background (music) level
            if (subtractMusic) musicFloor[y] = musicFloor[y] * 0.985f + mag * 0.015f
            else musicFloor[y] = 0.005f

            // Flips the rows so that low frequencies sit at the bottom.
            val targetY = height - 1 - y
            // For example, floor 0.10, mag 0.15 and boost 2 give about 1.0, while any mag at or
            // below the floor gives black.
            val contrast = (mag - musicFloor[y]) / (musicFloor[y] + 0.0001f) * boost
            val norm = contrast.coerceIn(0f, 1f)

            colPixels[targetY] = mapPaletteColor(norm, palette)
        }

        // Because curCol wraps, the image acts as a circular buffer rather than scrolling.
        for (y in 0 until height) workingBitmap.setPixel(curCol, y, colPixels[y])
        curCol = (curCol + 1) % width

        // Publish a snapshot every third column
        if (curCol % 3 == 0) {
            // A read-only copy lets collectors keep a bitmap while the working one changes; this
            // runs about 15.6 times a second at 12000 Hz.
            bitmapFlow.value = workingBitmap.copy(Bitmap.Config.ARGB_8888, false)
            bitmapTick.value++
        }
    }

    private fun mapPaletteColor(norm: Float, palette: StegoPalette): Int {
        // Every palette scales the channels of this single brightness value.
        val lum = (norm * 255).roundToInt().coerceIn(0, 255)
        return when (palette) {
            StegoPalette.CYBER_CYAN -> Color.rgb((lum * 0.2f).toInt(), (lum * 0.9f).toInt(), lum)
            StegoPalette.MATRIX_GREEN -> Color.rgb(0, lum, (lum * 0.3f).toInt())
            StegoPalette.SOLAR_GOLD -> Color.rgb(lum, (lum * 0.75f).toInt(), (lum * 0.1f).toInt())
            StegoPalette.INFRARED -> Color.rgb(lum, (lum * 0.3f).toInt(), (lum * 0.6f).toInt())
            StegoPalette.MONOCHROME -> Color.rgb(lum, lum, lum)
        }
    }

    fun saveImage(context: Context) {
        // Saves the last published snapshot, which can lag the working image by up to two columns.
        val bmp = bitmapFlow.value ?: return
        val filename = "STEGO_PIRATE_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
        try {
            val fos: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WelmeVio_Stego")
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                // A null uri leaves fos null, so nothing is written and no message is shown.
                if (uri != null) resolver.openOutputStream(uri) else null
            } else {
                // Older releases write straight into the public Pictures folder.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WelmeVio_Stego").apply { if (!exists()) mkdirs() }
                FileOutputStream(File(dir, filename))
            }
            fos?.use {
                if (bmp.compress(Bitmap.CompressFormat.PNG, 100, it))
                    Toast.makeText(context, "💾 $filename", Toast.LENGTH_LONG).show()
                else Toast.makeText(context, "Error: $filename", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
    }

    fun clear() {
        workingBitmap.eraseColor(Color.BLACK)
        curCol = 0
        // The ring and hop counter are kept, so the next column still includes earlier audio, and
        // bitmapTick is not advanced.
        bitmapFlow.value = workingBitmap.copy(Bitmap.Config.ARGB_8888, false)
        musicFloor.fill(0.01f)
    }

    companion object {
        /**
         * Pairs a display label with its frequency in kHz.
         */
        val PIRATE_FREQS = listOf("6205 kHz" to 6205.0, "6290 kHz" to 6290.0, "6305 kHz" to 6305.0, "3920 kHz" to 3920.0, "3940 kHz" to 3940.0, "6925 kHz" to 6925.0)
    }
}
