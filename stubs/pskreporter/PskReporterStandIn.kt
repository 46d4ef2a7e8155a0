// PSK Reporter stand-in: the query service at https://retrieve.pskreporter.info/query, written
// from PskReporterEngine's fetch. It holds reception reports (stubs/pskreporter/reports.txt, with
// times relative to the start, plus those a caller adds) and answers the XML the app parses:
//   <receptionReports currentSeconds=".."><lastSequenceNumber value=".."/>
//     <receptionReport receiverCallsign receiverLocator senderCallsign senderLocator frequency (Hz)
//                      flowStartSeconds mode sNR/> …  <activeReceiver callsign locator frequency mode/> …
// Parameters: flowStartSeconds (negative: seconds back from now; else an epoch second), rronly=1 /
// noactive=1 (no activeReceiver records), frequency=lo-hi (Hz), mode, senderCallsign,
// receiverCallsign, callsign (either side), rptlimit. Newest reports first.
package pskreporter

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import standins.StandInServer

class PskReporterStandIn : StandInServer(listOf("retrieve.pskreporter.info")) {
    data class Report(
        val senderCall: String, val senderLocator: String, val receiverCall: String, val receiverLocator: String,
        val freqHz: Long, val mode: String, val snr: Int, val flowStartSeconds: Long
    )

    val reports = CopyOnWriteArrayList<Report>()

    init {
        val now = System.currentTimeMillis() / 1000
        dataLines("pskreporter/reports.txt").forEach { line ->
            val f = line.split(Regex("\\s+"))
            reports += Report(f[1], f[2], f[3], f[4], f[5].toLong(), f[6], f[7].toInt(), now - f[0].toLong())
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.encodedPath != "/query") return text(404, "Not Found", "text/plain")
        val now = System.currentTimeMillis() / 1000
        val flowStart = request.query("flowStartSeconds")?.toLongOrNull() ?: -900L
        val since = if (flowStart < 0) now + flowStart else flowStart
        val band = request.query("frequency")?.split('-')?.mapNotNull { it.trim().toLongOrNull() }
        val mode = request.query("mode")
        val sender = request.query("senderCallsign")
        val receiver = request.query("receiverCallsign")
        val either = request.query("callsign")
        val limit = request.query("rptlimit")?.toIntOrNull() ?: Int.MAX_VALUE
        val selected = reports.filter { r ->
            r.flowStartSeconds >= since &&
                (band == null || band.isEmpty() || r.freqHz >= band[0] && r.freqHz <= band.getOrElse(1) { band[0] }) &&
                (mode == null || r.mode.equals(mode, true)) &&
                (sender == null || r.senderCall.equals(sender, true)) &&
                (receiver == null || r.receiverCall.equals(receiver, true)) &&
                (either == null || r.senderCall.equals(either, true) || r.receiverCall.equals(either, true))
        }.sortedByDescending { it.flowStartSeconds }.take(limit)

        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<receptionReports currentSeconds=\"$now\">\n")
        xml.append("<lastSequenceNumber value=\"${reports.size}\"/>\n")
        selected.forEach {
            xml.append("<receptionReport receiverCallsign=\"${it.receiverCall}\" receiverLocator=\"${it.receiverLocator}\" ")
                .append("senderCallsign=\"${it.senderCall}\" senderLocator=\"${it.senderLocator}\" frequency=\"${it.freqHz}\" ")
                .append("flowStartSeconds=\"${it.flowStartSeconds}\" mode=\"${it.mode}\" sNR=\"${it.snr}\"/>\n")
        }
        if (request.query("rronly") != "1" && request.query("noactive") != "1") {
            selected.distinctBy { it.receiverCall to it.mode }.forEach {
                xml.append("<activeReceiver callsign=\"${it.receiverCall}\" locator=\"${it.receiverLocator}\" frequency=\"${it.freqHz}\" mode=\"${it.mode}\"/>\n")
            }
        }
        return text(200, xml.append("</receptionReports>\n").toString(), "text/xml")
    }
}
