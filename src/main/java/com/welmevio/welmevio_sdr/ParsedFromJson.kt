/*
 * Loads the server list from bundled assets; passing null prefs throws NullPointerException.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.SharedPreferences

suspend fun parsedFromJson(context: Context, prefs: SharedPreferences?): List<SdrServer> {
    return SdrDirectoryLoader.loadServersFromAssets(context, prefs!!, emptyList())
}
