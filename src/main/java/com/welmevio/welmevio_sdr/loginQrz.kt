package com.welmevio.welmevio_sdr

import android.util.Log
import java.net.URLEncoder
import okhttp3.Request

fun loginQrz(u: String, pass: String) {
    try {
        // Both values are URL-encoded so characters like & or = in a password cannot break the
        // query string.
        val encUser = URLEncoder.encode(u, "UTF-8")
        val encPass = URLEncoder.encode(pass, "UTF-8")
        val url = "https://xmldata.qrz.com/xml/current/?username=$encUser&password=$encPass&agent=xcheck"
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36").header("Accept-Encoding", "identity").build() // 🟢 Chrome UA + identity
        // execute() blocks the calling thread; use closes the response on every exit path.
        StationLookupManager.httpClient.newCall(req).execute().use { resp ->
            val xml = resp.body?.string() ?: ""
            // An empty or missing body gives "", so neither tag matches and the error branch runs.
            val keyM = Regex("<Key>([^<]+)</Key>", RegexOption.IGNORE_CASE).find(xml)
            val errM = Regex("<Error>([^<]+)</Error>", RegexOption.IGNORE_CASE).find(xml)
            // A <Key> element alone means success, even if an <Error> is also present.
            if (keyM != null) {
                StationLookupManager.qrzSessionKey = keyM.groupValues[1].trim()
                StationLookupManager.qrzLoggedIn.value = true
                StationLookupManager.qrzStatus.value = "CONNECTED ($u)"
                StationLookupManager.prefs?.edit()?.putBoolean("qrzEnabled", true)?.apply() // 🟢 Persistance on
                Log.i("WELMEVIO_QRZ", "✅ [QRZ LOGIN SUCCESS] Session key acquise pour $u")
            } else {
                StationLookupManager.qrzSessionKey = ""
                StationLookupManager.qrzLoggedIn.value = false
                // With no <Error> tag, the status falls back to AUTH REJECTED.
                val err = errM?.groupValues?.get(1)?.trim()?.uppercase() ?: "AUTH REJECTED"
                StationLookupManager.qrzStatus.value = "ERROR: $err"
                StationLookupManager.prefs?.edit()?.putBoolean("qrzEnabled", false)?.apply() // 🟢 Persistance off on fail
                Log.w("WELMEVIO_QRZ", "❌ [QRZ LOGIN ERROR] $err")
            }
        }
    } catch (e: Throwable) {
        // The session key and stored qrzEnabled flag are left unchanged here; only the visible
        // state resets.
        StationLookupManager.qrzLoggedIn.value = false
        StationLookupManager.qrzStatus.value = "NETWORK ERROR"
        Log.e("WELMEVIO_QRZ", "❌ [QRZ LOGIN EXCEPTION] ${e.message}")
    }
}
