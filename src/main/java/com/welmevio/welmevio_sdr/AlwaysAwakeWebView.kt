package com.welmevio.welmevio_sdr

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * WebView "toujours éveillée" : ignore TOUT changement de visibilité et transmet
 * toujours VISIBLE au WebView.
 *
 * - onWindowVisibilityChanged : la visibilité de la fenêtre est forcée à VISIBLE
 * - onVisibilityChanged : la visibilité de la vue est forcée à VISIBLE
 * - onTouchEvent : les événements tactiles sont ignorés sauf si allowProgrammaticTouch est actif.
 */
class AlwaysAwakeWebView(context: Context) : WebView(context) {

    // Autorise temporairement les événements tactiles (ex. injectés par programme) ;
    // sinon tous les events tactiles sont ignorés.
    @Volatile var allowProgrammaticTouch = false

    /** IGNORE le système : ne jamais basculer en GONE/INVISIBLE. */
    override fun onWindowVisibilityChanged(visibility: Int) {
        // The real visibility is discarded, so super always sees VISIBLE.
        super.onWindowVisibilityChanged(VISIBLE)
    }

    /** 🚨 Verrouillage supplémentaire de la visibilité de la vue. */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, VISIBLE)
    }

    /** 🚨 Ignore les événements tactiles tant que allowProgrammaticTouch est inactif. */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false leaves the touch unconsumed. The flag is volatile so a write from
        // another thread is seen here.
        return if (allowProgrammaticTouch) {
            super.onTouchEvent(event)
        } else {
            false // Tap ignoré
        }
    }
}
