package com.welmevio.welmevio_sdr

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log

/**
 * Manager ONNX Runtime Singleton responsable du chargement et de l'allocation 
 * des 2 modèles DeepCW sur Android (Wide et Narrow 800Hz).
 */
object DeepCwOnnxManager {
    private const val TAG = "DEEPCW_ONNX"

    private var ortEnv: OrtEnvironment? = null
    private var wideSession: OrtSession? = null
    private var narrowSession: OrtSession? = null

    @Volatile
    var isInitialized = false
        private set

    val WIDE_METADATA = DeepCwMetadata(
        modelAssetName = "model.onnx",
        minFreqHz = 400f,
        maxFreqHz = 1200f,
        freqBins = 65
    )

    val NARROW_METADATA = DeepCwMetadata(
        modelAssetName = "model_narrow.onnx",
        minFreqHz = 787.5f,
        maxFreqHz = 812.5f,
        freqBins = 3
    )

    /**
     * Charge et initialise les sessions ONNX dans les actifs de l'application
     */
    fun init(context: Context) {
        // The unlocked check on the volatile flag skips the lock once loading is done. The second
        // check inside the lock stops two callers from loading twice.
        if (isInitialized) return
        synchronized(this) {
            if (isInitialized) return
            try {
                val env = OrtEnvironment.getEnvironment()
                ortEnv = env

                val sessionOptions = OrtSession.SessionOptions().apply {
                    setIntraOpNumThreads(1)
                    setInterOpNumThreads(1)
                }

                val assetsList = context.assets.list("")?.toSet() ?: emptySet()

                // Charger les modèles présents dans les actifs
                if (wideSession == null && assetsList.contains("model.onnx")) {
                    val modelBytes = context.assets.open("model.onnx").use { it.readBytes() }
                    wideSession = env.createSession(modelBytes, sessionOptions)
                    Log.i(TAG, "✅ model.onnx (Wide, 400-1200 Hz, 65 bins) chargé avec succès !")
                }

                if (assetsList.contains("model_narrow.onnx")) {
                    val modelBytes = context.assets.open("model_narrow.onnx").use { it.readBytes() }
                    narrowSession = env.createSession(modelBytes, sessionOptions)
                    Log.i(TAG, "✅ model_narrow.onnx (Narrow, 3 bins) chargé avec succès !")
                }

                // True once either model has loaded. If both are absent or loading throws, it
                // stays false and a later init tries again.
                isInitialized = wideSession != null || narrowSession != null

            } catch (t: Throwable) {
                Log.e(TAG, "💥 Erreur chargement ONNX: ${t.message}", t)
            }
        }
    }

    /**
     * Crée une instance de décodeur de streaming pour la bande Wide
     */
    fun createWideDecoder(): DeepCwStreamDecoder? {
        // Returns null until init has stored an environment and loaded at least one model.
        val env = ortEnv ?: return null
        // Falls back to the narrow session when the wide model is absent. The metadata follows the
        // session actually chosen, so the bin count matches the model.
        val session = wideSession ?: narrowSession ?: return null
        val meta = if (wideSession != null) WIDE_METADATA else NARROW_METADATA
        return DeepCwStreamDecoder(env, session, meta)
    }

    /**
     * Crée une instance de décodeur de streaming pour la bande étroite 800Hz
     */
    fun createNarrowDecoder(): DeepCwStreamDecoder? {
        val env = ortEnv ?: return null
        // This mirrors the wide case: it prefers the narrow model, otherwise it uses the wide one
        // with its 65-bin metadata.
        val session = narrowSession ?: wideSession ?: return null
        val meta = if (narrowSession != null) NARROW_METADATA else WIDE_METADATA
        return DeepCwStreamDecoder(env, session, meta)
    }
}
