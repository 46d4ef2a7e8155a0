package com.welmevio.welmevio_sdr

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Captura el audio de todos los receptores en una pasada y devuelve los streams recortados para
 * que arranquen en el mismo instante de inicio GPS.
 */
internal class CaptureSynchronizedArray(
    private val durationSeconds: Int,
    private val receivers: List<TdoaReceiver>,
    private val progressBase: Float,
    private val progressSpan: Float,
    private val stabilizationMs: Long,
    private val freqKhz: Double
) {
    suspend fun run(): List<TdoaEngine.CapturedStream> {
        // Assumes 12000 samples per second, so 10 s asks each node for 120000 samples.
        val totalSamplesPerNode = durationSeconds * 12000
        val recordingGate = AtomicBoolean(false)
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val nodes = mutableListOf<TdoaEngine.SensorNode>()
        TdoaEngine.receiverStatuses.value = receivers.map {
            TdoaReceiverStatus(
                receiver = it,
                targetSamples = totalSamplesPerNode,
                statusText = "Connecting..."
            )
        }
        try {
            receivers.forEachIndexed { index, receiver ->
                TdoaEngine.SensorNode(index, receiver, freqKhz, totalSamplesPerNode, recordingGate, workerScope).also {
                    nodes.add(it)
                    it.start()
                }
            }

            // ── Espera breve de handshake ────────────────────
            // Hasta ~3,2 s a que todos los nodos reciban su primer audio (hasReceivedFirstAudio);
            // si alguno tarda más, se sigue con los que ya respondieron.
            val tConn = System.currentTimeMillis()
            while (System.currentTimeMillis() - tConn < 3200L) {
                val connected = nodes.count { it.hasReceivedFirstAudio }
                // The handshake fills the first 15% of progressSpan, and stabilization fills the
                // next 20%.
                TdoaEngine.samplingProgress.value = progressBase + (connected.toFloat() / nodes.size) * (progressSpan * 0.15f)
                if (connected == nodes.size) break
                delay(120)
            }

            // Estabilización: al menos 4 pasos de 250 ms antes de abrir la puerta de grabación.
            val stabilizationSteps = (stabilizationMs / 250L).toInt().coerceAtLeast(4)
            // With the final step skipping its delay, the stabilization wait is stabilizationSteps
            // × 250 ms, e.g. 4 steps = 1000 ms.
            delay(250)
            for (step in 1..stabilizationSteps) {
                TdoaEngine.samplingProgress.value = progressBase + progressSpan * 0.15f + (step.toFloat() / stabilizationSteps) * (progressSpan * 0.2f)
                if (step == stabilizationSteps) break
                delay(250)
            }
            // Nodes share this flag, and it opens only after the handshake and stabilization.
            recordingGate.set(true)

            // ── Captura ──
            // Se sale cuando todos los nodos activos completan sus muestras, o cuando al menos 4
            // las completaron y el resto ya está cerrado. Plazo máximo: (durationSeconds × 1000 ms)
            // + 2800 ms de margen.
            val watchdogDeadline = System.currentTimeMillis() + durationSeconds * 1000L + 2800L
            // For a 10 s capture, this loop ends at the latest 12.8 s after the gate opens.
            loop@ while (System.currentTimeMillis() < watchdogDeadline) {
                val activeNodes = nodes.filter { it.hasReceivedFirstAudio }
                if (activeNodes.isEmpty()) break
                // Progress follows the fastest active node and is capped at 0.98.
                val currentSamples = activeNodes.maxOfOrNull { it.samplesWritten } ?: 0
                TdoaEngine.samplingProgress.value = (progressBase + progressSpan * 0.35f + (currentSamples.toFloat() / totalSamplesPerNode) * (progressSpan * 0.65f))
                    .coerceIn(0f, 0.98f)

                val completed = activeNodes.count { it.samplesWritten >= totalSamplesPerNode }
                if (completed == activeNodes.size) break@loop
                // Nodes that never delivered audio are ignored here, and closed nodes stop
                // blocking the exit once four have finished.
                if (completed >= 4 && activeNodes.all { it.isClosed || it.samplesWritten >= totalSamplesPerNode }) {
                    break@loop
                }
                delay(120)
            }

            // The gate closes before the nodes stop and the scope is cancelled.
            recordingGate.set(false)
            nodes.forEach { it.stop() }
            workerScope.cancel()

            // Cota mínima ~3 s de audio: los nodos con menos muestras se descartan.
            val minRequiredSamples = 12000 * 3
            val rawCaptured = nodes
                .filter { it.samplesWritten >= minRequiredSamples }
                .map { node ->
                    val finalSamples = if (node.samplesWritten == node.buffer.size) node.buffer else node.buffer.copyOf(node.samplesWritten)
                    TdoaEngine.CapturedStream(
                        index = node.index,
                        receiver = node.receiver,
                        samples = finalSamples,
                        startGpsSec = node.firstSampleGpsSec,
                        hasHardwareGps = node.hasHardwareGpsTag
                    )
                }
            // With fewer than 3 usable streams, they are returned without alignment.
            if (rawCaptured.size < 3) {
                nodes.forEach { it.stop() }
                workerScope.cancel()
                return rawCaptured
            }

            // 1) Referencia común = instante de inicio GPS más tardío. Si hay menos de dos
            // estampas GPS de hardware válidas, se toma el máximo sobre todos los streams.
            val gpsStartedNodes = rawCaptured.filter { it.hasHardwareGps && it.startGpsSec > 0.0 }
            // The fallback also counts streams without a hardware tag or with a start time of 0.
            val latestStartGpsSec = if (gpsStartedNodes.size >= 2) {
                gpsStartedNodes.maxOf { it.startGpsSec }
            } else {
                rawCaptured.maxOf { it.startGpsSec }
            }

            // 2) Recortar las muestras iniciales de los streams que arrancaron antes para que
            // todos empiecen en latestStartGpsSec: un desfase de d segundos = round(d*12000) muestras.
            val aligned = rawCaptured.map { stream ->
                val deltaSec = latestStartGpsSec - stream.startGpsSec
                // Sin recorte si el desfase es menor de 0,0001 s o mayor de 1,5 s.
                val offsetSamples = if (deltaSec in 0.0001..1.5) (deltaSec * 12000).roundToInt() else 0
                when {
                    offsetSamples <= 0 -> stream
                    // If trimming would leave fewer than 36000 samples, the stream is kept
                    // untrimmed.
                    stream.samples.size - offsetSamples < minRequiredSamples -> stream
                    else -> stream.copy(
                        samples = stream.samples.copyOfRange(offsetSamples, stream.samples.size),
                        startGpsSec = stream.startGpsSec + offsetSamples.toDouble() / 12000.0
                    )
                }
            }
            nodes.forEach { it.stop() }
            workerScope.cancel()
            return aligned
        } catch (e: Throwable) {
            nodes.forEach { it.stop() }
            workerScope.cancel()
            throw e
        }
    }
}
