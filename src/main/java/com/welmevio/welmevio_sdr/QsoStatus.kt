/*
 * Four contact states, idle, CQ, in progress and ended, each carrying a French display label.
 */
package com.welmevio.welmevio_sdr

enum class QsoStatus(val label: String) {
    IDLE("VEILLE"),
    CQ("APPEL CQ"),
    QSO("QSO EN COURS"),
    END("FIN (73/SK)")
}
