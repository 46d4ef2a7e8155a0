// QRZ stand-in: the XML data service, the station pages and the photo server, written from
// StationLookupManager's login, page scraper, XML lookup and photo download.
//   https://xmldata.qrz.com/xml/current/?username=U&password=P&agent=A
//       checked against stubs/qrz/users.txt -> <Session><Key>..</Key></Session>, else <Error>
//   https://xmldata.qrz.com/xml/current/?s=KEY&callsign=CALL
//       a station of stubs/qrz/stations.txt -> <Callsign> fname, name, addr2, country, grid, image;
//       an unknown key -> <Error>Session Timeout</Error>; an unknown call -> <Error>Not found: CALL</Error>
//   https://www.qrz.com/db/CALL
//       the station page: name, city, country and grid square in the cells the scraper reads; the
//       photo (<img id="mypic">) only for stations whose photo is public, as XML subscribers see
//       every photo
//   https://cdn-bio.qrz.com/<letter>/<call>/<call>.jpg
//       the photo: a placeholder JPEG in one colour taken from the callsign
package qrz

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import standins.StandInServer

/**
 * Answers all three QRZ hosts from one dispatcher, choosing by the request's Host header. A login
 * on the XML host stores a new random key in the sessions map, and later callsign queries must
 * send that key. Station pages, XML records and photo paths are all built from the same Station
 * records read from the data files. So the image link in an XML record always leads to this
 * server's photo route.
 */
class QrzStandIn : StandInServer(listOf("xmldata.qrz.com", "www.qrz.com", "cdn-bio.qrz.com")) {
    data class Station(val call: String, val fname: String, val name: String, val city: String, val country: String, val grid: String, val publicPhoto: Boolean) {
        val photoPath get() = "/${call.lowercase().last { it.isLetter() }}/${call.lowercase()}/${call.lowercase()}.jpg"
    }

    private val users = dataLines("qrz/users.txt").associate { it.substringBefore(' ').uppercase() to it.substringAfter(' ').trim() }
    private val stations = dataLines("qrz/stations.txt").map { line ->
        val f = line.split('|').map { it.trim() }
        Station(f[0].uppercase(), f[1], f[2], f[3], f[4], f[5], f[6] == "public")
    }.associateBy { it.call }
    private val sessions = ConcurrentHashMap<String, String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when (request.host()) {
            "xmldata.qrz.com" -> if (path.startsWith("/xml/")) xml(request) else text(404, "Not Found", "text/plain")
            "www.qrz.com" -> if (path.startsWith("/db/")) page(path.removePrefix("/db/").uppercase()) else text(404, "Not Found", "text/plain")
            "cdn-bio.qrz.com" -> stations.values.firstOrNull { it.photoPath == path }?.let { photo(it.call) } ?: text(404, "Not Found", "text/plain")
            else -> text(404, "Not Found", "text/plain")
        }
    }

    private fun xml(request: RecordedRequest): MockResponse {
        val user = request.query("username")
        val out = StringBuilder()
        var key: String? = null
        if (user != null) {
            if (users[user.uppercase()] == request.query("password")) {
                key = UUID.randomUUID().toString().replace("-", "")
                sessions[key] = user.uppercase()
            } else out.append("<Error>Username/password incorrect</Error>")
        } else {
            key = request.query("s")?.takeIf { sessions.containsKey(it) }
            val call = request.query("callsign")?.uppercase()
            when {
                key == null -> out.append("<Error>Session Timeout</Error>")
                call == null -> {}
                else -> stations[call]?.let {
                    return answer("<Callsign><call>${it.call}</call><fname>${it.fname}</fname><name>${it.name}</name><addr2>${it.city}</addr2>" +
                        "<country>${it.country}</country><grid>${it.grid}</grid><image>https://cdn-bio.qrz.com${it.photoPath}</image></Callsign>", key)
                } ?: out.append("<Error>Not found: $call</Error>")
            }
        }
        return answer("", key, out.toString())
    }

    private fun answer(record: String, key: String?, error: String = "") = text(200,
        "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<QRZDatabase version=\"1.34\" xmlns=\"http://xmldata.qrz.com\">\n$record\n" +
            "<Session>${key?.let { "<Key>$it</Key>" } ?: ""}$error<GMTime>${java.util.Date()}</GMTime></Session>\n</QRZDatabase>\n", "text/xml")

    private fun page(call: String): MockResponse {
        val st = stations[call] ?: return text(200, "<html><body><p>produced no results</p></body></html>", "text/html")
        val img = if (st.publicPhoto) "<img id=\"mypic\" src=\"//cdn-bio.qrz.com${st.photoPath}\" alt=\"${st.call}\">" else ""
        return text(200, """<html><head><title>${st.call} @ QRZ.com</title></head><body>
            <span style="color: black; font-weight: bold">${st.fname} ${st.name}</span>$img
            <table><tr><td>Country</td><td class="di">${st.country}</td></tr>
            <tr><td>City</td><td class="di">${st.city}</td></tr>
            <tr><td>Grid Square</td><td class="di">${st.grid}</td></tr></table></body></html>""", "text/html")
    }

    private fun photo(call: String): MockResponse {
        val img = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(call.hashCode() or 0x404040)
        g.fillRect(0, 0, img.width, img.height)
        g.dispose()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(jpeg))
    }
}
