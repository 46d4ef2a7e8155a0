/*
 * Passes the pair constraints and target region to the engine's weighted multi-pair grid solver.
 */
package com.welmevio.welmevio_sdr

fun solveHyperbolicPosition(
    constraints: List<TdoaEngine.QuadConstraint>,
    targetRegion: TdoaTargetRegion
): Triple<Double, Double, Double> =
    TdoaEngine.solveWeightedMultiPairGrid(
        constraints,
        targetRegion
    )
