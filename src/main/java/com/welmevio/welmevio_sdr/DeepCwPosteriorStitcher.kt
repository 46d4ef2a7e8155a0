/*
 * Merges CTC log-probabilities from overlapping model windows into one frame timeline, then turns
 * that timeline into text in two lanes: confirmed text, which will not change, and pending text,
 * which may. addWindow converts each window's logits to dilated log-probabilities and adds them
 * into per-frame running sums, weighted by each frame's distance from the window edges. Frames
 * before frozenEnd stop receiving updates. take averages the sums from committedEnd onward and
 * greedy-decodes them with inserted word spaces. It then commits spans that end before frozenEnd,
 * releases trailing blank frames and drops rows no longer needed. Callers pick each window's start
 * with getWindowStartFrame, alternate addWindow and take, pass isFinal for the last window, and
 * call reset before a new stream.
 */
package com.welmevio.welmevio_sdr

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class DeepCwPosteriorStitcher(
    val metadata: DeepCwMetadata,
) {
    /**
     * prependSpace tells the consumer to put a word gap before text, so lane pieces can be joined
     * across take calls.
     */
    data class LaneText(
        val text: String,
        val prependSpace: Boolean,
    )

    /**
     * Frames are global and inclusive at both ends; the fields are mutable so the decoder can
     * stretch a span while a class repeats.
     */
    data class Span(
        val char: String,
        var startFrame: Int,
        var endFrame: Int,
    )

    /**
     * Audio samples per output frame. For example, a hop of 160 with stride 2 gives 320.
     */
    val hopLength: Int = metadata.hopLength * metadata.outputTimeStride
    private val framesPerSecond: Float = metadata.sampleRate.toFloat() / hopLength
    val maxSegmentSamples: Int = (metadata.sampleRate * MAX_SEGMENT_SECONDS).roundToInt()
    /**
     * For example, at 16000 Hz with 320 samples per frame, 4 s of context is 200 frames.
     */
    private val leftContextFrames: Int =
        (metadata.sampleRate * STITCH_LEFT_CONTEXT_SECONDS / hopLength).roundToInt()
    /**
     * Frames this close to a non-final window's right edge stay open, because later windows may
     * still change them.
     */
    private val freezeGuardFrames: Int =
        (metadata.sampleRate * STITCH_FREEZE_GUARD_SECONDS / hopLength).roundToInt()
    /**
     * The blank run that counts as a word gap, converted from input hops to output frames. For
     * example, 134 hops at stride 2 round up to 67 frames.
     */
    private val wordBoundaryFrames: Int =
        ceil(WORD_BOUNDARY_BLANK_HOPS.toDouble() / metadata.outputTimeStride).toInt()

    /**
     * Row-major [row][class] sums of weighted log-probabilities. Row r holds global frame rowBase
     * + r.
     */
    private var sums: FloatArray = FloatArray(0)
    /**
     * Total view weight added to each row. readScores divides by it to get a weighted mean.
     */
    private var weights: FloatArray = FloatArray(0)
    private var rowBase: Int = 0

    /**
     * Frames below frozenEnd are no longer updated by new windows.
     */
    private var frozenEnd: Int = 0
    /**
     * One past the last frame supplied by any window.
     */
    private var coveredEnd: Int = 0
    /**
     * First frame not yet emitted as confirmed text or released blanks.
     */
    private var committedEnd: Int = 0
    /**
     * Takes "none", "char" or "space"; it seeds space insertion and the word-boundary flags across
     * take calls.
     */
    private var previousSymbol: String = "none"
    /**
     * Blank frames released since the last character or space. It lets a word gap span two take
     * calls.
     */
    private var blankFrames: Int = 0
    private var hasCommittedText: Boolean = false

    private val chars: List<String> = metadata.chars
    private val blankIndex: Int = metadata.blankIndex
    private val spaceIndex: Int = chars.indexOf(" ")
    private val classCount: Int = metadata.numClasses
    /**
     * Maps 0..1 to an S-curve with flat ends. For example, 0.5 gives 0.25 * (3 - 1) = 0.5.
     */
    private fun smoothstep(value: Float): Float {
        val t = value.coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Infinite distance means the stream edge, which needs no fade. For example, a frame 1 s after
     * a non-first window's start and 0.5 s before a non-final window's end gets 0.5 * 0.5 = 0.25.
     * The floor keeps every contributing frame's weight positive.
     */
    private fun getViewWeight(leftSeconds: Float, rightSeconds: Float): Float {
        val leftWeight = if (leftSeconds.isInfinite()) 1f else smoothstep(leftSeconds / STITCH_LEFT_RAMP_SECONDS)
        val rightWeight = if (rightSeconds.isInfinite()) 1f else smoothstep(rightSeconds / STITCH_RIGHT_RAMP_SECONDS)
        return max(MIN_VIEW_WEIGHT, leftWeight * rightWeight)
    }

    /**
     * Subtracting the max before exponentiating keeps exp from overflowing. The result is a
     * log-softmax over count entries.
     */
    private fun logSoftmaxInPlace(values: FloatArray, offset: Int, count: Int) {
        var maxValue = Float.NEGATIVE_INFINITY
        for (i in 0 until count) {
            if (values[offset + i] > maxValue) {
                maxValue = values[offset + i]
            }
        }
        var sum = 0.0
        for (i in 0 until count) {
            sum += exp((values[offset + i] - maxValue).toDouble())
        }
        val logSum = (maxValue + ln(sum)).toFloat()
        for (i in 0 until count) {
            values[offset + i] = values[offset + i] - logSum
        }
    }

    /**
     * Blank is left undilated. After each frame is renormalized, nearby character peaks gain mass
     * at blank's expense, so slight misalignment between windows blurs less.
     */
    private fun toDilatedLogProbs(logits: FloatArray, frameCount: Int): FloatArray {
        val logProbs = logits.copyOfRange(0, frameCount * classCount)
        for (frame in 0 until frameCount) {
            logSoftmaxInPlace(logProbs, frame * classCount, classCount)
        }

        // Non-blank classes take the best score of their neighbouring frames.
        val dilated = FloatArray(logProbs.size)
        for (frame in 0 until frameCount) {
            val offset = frame * classCount
            val start = max(0, frame - STITCH_DILATION_FRAMES)
            val end = min(frameCount - 1, frame + STITCH_DILATION_FRAMES)
            for (cls in 0 until classCount) {
                var value = logProbs[offset + cls]
                if (cls != blankIndex) {
                    for (f in start..end) {
                        value = max(value, logProbs[f * classCount + cls])
                    }
                }
                dilated[offset + cls] = value
            }
            logSoftmaxInPlace(dilated, offset, classCount)
        }
        return dilated
    }

    /**
     * Returns to the start-of-stream state. Call it before feeding a new stream.
     */
    fun reset() {
        rowBase = 0
        sums = FloatArray(0)
        weights = FloatArray(0)
        frozenEnd = 0
        coveredEnd = 0
        committedEnd = 0
        previousSymbol = "none"
        blankFrames = 0
        hasCommittedText = false
    }

    /**
     * Takes the later of the context start and the earliest frame that keeps the window within
     * maxSegmentSamples. For example, endSample 200000, limit 192000 and hop 320 give ceil(8000 /
     * 320) = 25.
     */
    fun getWindowStartFrame(endSample: Int): Int {
        val minWindowSample = kotlin.math.ceil(
            (endSample - maxSegmentSamples).toDouble() / hopLength,
        ).toInt()
        return max(getContextStartFrame(), minWindowSample)
    }

    /**
     * Re-feeds up to leftContextFrames before the frozen point so new windows have history.
     */
    fun getContextStartFrame(): Int = max(0, frozenEnd - leftContextFrames)

    /**
     * An empty final window still freezes everything already covered.
     */
    fun addWindow(startFrame: Int, logits: FloatArray, frameCount: Int, isFinal: Boolean) {
        if (frameCount <= 0) {
            if (isFinal) {
                frozenEnd = coveredEnd
            }
            return
        }

        ensureRows(startFrame + frameCount)
        val logProbs = toDilatedLogProbs(logits, frameCount)
        // Frozen frames are skipped, so scores that confirmed text was based on stay fixed.
        val firstContributingFrame = max(0, frozenEnd - startFrame)

        for (localFrame in firstContributingFrame until frameCount) {
            // Only a window starting at frame 0 gets full left weight. Other windows fade in over
            // STITCH_LEFT_RAMP_SECONDS.
            val leftSeconds = if (startFrame == 0) Float.POSITIVE_INFINITY else localFrame / framesPerSecond
            val rightSeconds = if (isFinal) Float.POSITIVE_INFINITY else (frameCount - 1 - localFrame) / framesPerSecond
            val viewWeight = getViewWeight(leftSeconds, rightSeconds)
            // ensureRows has made room through the window end. The row stays non-negative while
            // rows before frozenEnd are the only ones dropped.
            val row = startFrame + localFrame - rowBase
            val rowOffset = row * classCount
            val frameOffset = localFrame * classCount
            for (cls in 0 until classCount) {
                sums[rowOffset + cls] += logProbs[frameOffset + cls] * viewWeight
            }
            weights[row] += viewWeight
        }

        coveredEnd = max(coveredEnd, startFrame + frameCount)
        // A non-final window freezes all but its last freezeGuardFrames. A final one freezes all
        // covered frames.
        frozenEnd = if (isFinal) coveredEnd else max(frozenEnd, startFrame + frameCount - freezeGuardFrames)
    }

    /**
     * Returns newly confirmed text, or null, together with the current pending text. A final take
     * confirms everything decoded.
     */
    fun take(isFinal: Boolean = false): Pair<LaneText?, LaneText> {
        val outputStartFrame = committedEnd
        val outputFrameCount = coveredEnd - outputStartFrame
        if (outputFrameCount <= 0) {
            return null to LaneText("", false)
        }

        // A space goes before the first text of the stream and after a released space.
        val startsWordBoundary = !hasCommittedText || previousSymbol == "space"
        val windowScores = readScores(outputStartFrame, coveredEnd)
        val (localSpans, globalArgmax) = decodeCtcGreedy(windowScores, outputFrameCount)
        val spans = localSpans.map {
            Span(it.char, it.startFrame + outputStartFrame, it.endFrame + outputStartFrame)
        }

        val commitLimit = if (isFinal) Int.MAX_VALUE else frozenEnd
        var confirmedSpanCount = 0
        for (index in spans.indices) {
            val span = spans[index]
            // Spans come in time order, so the first one touching the limit ends the scan. Leading
            // or inner space spans are confirmed only when a later character is.
            if (span.endFrame + 1 >= commitLimit) break
            if (span.char.isNotBlank()) {
                confirmedSpanCount = index + 1
            }
        }

        var confirmed: LaneText? = null
        if (confirmedSpanCount > 0) {
            val confirmedSpans = spans.subList(0, confirmedSpanCount)
            confirmed = spansToText(confirmedSpans, startsWordBoundary)
            hasCommittedText = true
            // Frames after the last confirmed character, up to the next span, remain open for
            // release below.
            committedEnd = confirmedSpans.last().endFrame + 1
            previousSymbol = "char"
            blankFrames = 0
        }

        val unconfirmedSpans = spans.subList(confirmedSpanCount, spans.size)
        val firstUnconfirmedChar = unconfirmedSpans.firstOrNull { it.char.isNotBlank() }
        // Blank frames may be released up to the freeze point, but never into the first pending
        // character.
        val releaseLimit = minOf(
            if (isFinal) coveredEnd else frozenEnd,
            firstUnconfirmedChar?.startFrame ?: Int.MAX_VALUE,
        )
        val releaseEndFrame = releaseLimit - 1
        var nextPreviousSymbol = previousSymbol
        var nextBlankFrames = blankFrames
        // Scans the raw argmax of released frames. A space resets the blank count, and other
        // frames extend it.
        for (frame in committedEnd until releaseEndFrame) {
            val localFrame = frame - outputStartFrame
            if (localFrame in globalArgmax.indices && globalArgmax[localFrame] == spaceIndex) {
                nextPreviousSymbol = "space"
                nextBlankFrames = 0
            } else {
                nextBlankFrames++
            }
        }
        // State changes only when this actually moves committedEnd forward.
        if (releaseEndFrame > committedEnd) {
            previousSymbol = nextPreviousSymbol
            blankFrames = nextBlankFrames
            committedEnd = releaseEndFrame
        }
        // Rows before committedEnd are never read again, so their storage is reused.
        dropRowsBefore(committedEnd)

        val pendingSpans = unconfirmedSpans.filter { it.endFrame >= committedEnd }
        // Pending text is recomputed on each take from spans still at or past committedEnd.
        val pending = spansToText(pendingSpans, !hasCommittedText || previousSymbol == "space")
        return confirmed to pending
    }

    /**
     * Returns the spans decoded after space insertion, plus the raw per-frame argmax that take
     * uses to detect spaces.
     */
    private fun decodeCtcGreedy(logProbs: FloatArray, frameCount: Int): Pair<List<Span>, IntArray> {
        val rawIndices = IntArray(frameCount) { frame ->
            val offset = frame * classCount
            var bestIndex = 0
            for (cls in 1 until classCount) {
                if (logProbs[offset + cls] > logProbs[offset + bestIndex]) {
                    bestIndex = cls
                }
            }
            bestIndex
        }
        val decodedIndices = rawIndices.copyOf()
        // Long blank runs between two characters are turned into a word space.
        if (spaceIndex >= 0) {
            // -1 blocks a space at the very start of the stream, -2 allows one after an earlier
            // character, and spaceIndex blocks a double space.
            var previousNonBlank = when (previousSymbol) {
                "space" -> spaceIndex
                "char" -> -2
                else -> -1
            }
            var frame = 0
            while (frame < frameCount) {
                if (decodedIndices[frame] != blankIndex) {
                    previousNonBlank = decodedIndices[frame]
                    frame += 1
                    continue
                }
                val blankStart = frame
                while (frame < frameCount && decodedIndices[frame] == blankIndex) {
                    frame += 1
                }
                val nextNonBlank = if (frame < frameCount) decodedIndices[frame] else -1
                // A run at the start of this decode continues the blank frames released by earlier
                // takes.
                val leadingBlankFrames = if (blankStart == 0) blankFrames else 0
                val runLength = (frame - blankStart) + leadingBlankFrames
                // A run touching the end of the data (nextNonBlank -1) is left blank, because the
                // next character is not known yet.
                if (
                    runLength >= wordBoundaryFrames &&
                    previousNonBlank != -1 &&
                    previousNonBlank != spaceIndex &&
                    nextNonBlank >= 0 &&
                    nextNonBlank != spaceIndex
                ) {
                    for (insertFrame in blankStart until frame) {
                        decodedIndices[insertFrame] = spaceIndex
                    }
                }
            }
        }
        val spans = ArrayList<Span>()
        var previous = -1
        var currentSpan: Span? = null

        for (frameIdx in 0 until frameCount) {
            val classIdx = decodedIndices[frameIdx]
            // Blank separates spans, so a repeated character with blank between yields two spans.
            if (classIdx == blankIndex) {
                previous = -1
                currentSpan = null
                continue
            }
            if (classIdx == previous) {
                currentSpan?.endFrame = frameIdx
                continue
            }

            previous = classIdx
            // Indexes outside chars produce no span.
            val char = chars.getOrNull(classIdx)
            if (char == null) {
                currentSpan = null
                continue
            }
            val span = Span(char, frameIdx, frameIdx)
            spans.add(span)
            currentSpan = span
        }

        return spans to rawIndices
    }

    /**
     * Spaces at the start only set the flag. Spaces in the middle become one space before the next
     * character, and trailing spaces are dropped.
     */
    private fun spansToText(spans: List<Span>, prependSpaceIfCharacter: Boolean): LaneText {
        val builder = StringBuilder()
        var prependSpace = prependSpaceIfCharacter
        var pendingSpace = false

        for (span in spans) {
            if (span.char.isBlank()) {
                if (builder.isEmpty()) {
                    prependSpace = true
                } else {
                    pendingSpace = true
                }
                continue
            }

            if (pendingSpace) {
                builder.append(' ')
                pendingSpace = false
            }
            builder.append(span.char)
        }

        return LaneText(builder.toString(), prependSpace)
    }

    /**
     * Growth at least doubles, to a minimum of 256 rows. copyOf zero-fills the new rows.
     */
    private fun ensureRows(endFrame: Int) {
        val newRowCount = endFrame - rowBase
        if (newRowCount <= weights.size) {
            return
        }

        val nextCapacity = max(newRowCount, max(weights.size * 2, 256))
        sums = sums.copyOf(nextCapacity * classCount)
        weights = weights.copyOf(nextCapacity)
    }

    /**
     * Shifts kept rows to the front, zeros the freed tail so later sums start clean, and advances
     * rowBase.
     */
    private fun dropRowsBefore(frame: Int) {
        val rowsToDrop = min(frame - rowBase, weights.size)
        if (rowsToDrop <= 0) {
            return
        }

        val rowsToKeep = weights.size - rowsToDrop
        if (rowsToKeep > 0) {
            System.arraycopy(
                sums,
                rowsToDrop * classCount,
                sums,
                0,
                rowsToKeep * classCount,
            )
            System.arraycopy(weights, rowsToDrop, weights, 0, rowsToKeep)
        }
        java.util.Arrays.fill(sums, rowsToKeep * classCount, sums.size, 0f)
        java.util.Arrays.fill(weights, rowsToKeep, weights.size, 0f)
        rowBase += rowsToDrop
    }

    /**
     * Returns the mean log-probabilities per frame. Frames no window covered score blank 0 and
     * every other class -30, so they decode as blank.
     */
    private fun readScores(startFrame: Int, endFrame: Int): FloatArray {
        val frameCount = endFrame - startFrame
        val scores = FloatArray(frameCount * classCount)

        for (frame in startFrame until endFrame) {
            val row = frame - rowBase
            val targetOffset = (frame - startFrame) * classCount
            val weight = if (row in weights.indices) weights[row] else 0f
            if (weight <= 0f) {
                java.util.Arrays.fill(
                    scores,
                    targetOffset,
                    targetOffset + classCount,
                    UNCOVERED_LOG_PROB,
                )
                scores[targetOffset + blankIndex] = 0f
                continue
            }

            val sourceOffset = row * classCount
            for (cls in 0 until classCount) {
                scores[targetOffset + cls] = sums[sourceOffset + cls] / weight
            }
        }

        return scores
    }

    companion object {
        private const val MIN_VIEW_WEIGHT = 0.001f

        private const val STITCH_LEFT_CONTEXT_SECONDS = 4f
        private const val STITCH_FREEZE_GUARD_SECONDS = 2f
        private const val STITCH_LEFT_RAMP_SECONDS = 2f
        private const val STITCH_RIGHT_RAMP_SECONDS = 1f
        private const val STITCH_DILATION_FRAMES = 1

        private const val UNCOVERED_LOG_PROB = -30f
        private const val MAX_SEGMENT_SECONDS = 12f

        private const val WORD_BOUNDARY_BLANK_HOPS = 134
    }
}
