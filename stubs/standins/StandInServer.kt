// Common part of the outside-service stand-ins (DX cluster, PSK Reporter, QRZ, Groq, Google
// Translate, the community MQTT broker): each one is an OkHttp MockWebServer started at the
// loopback address that stubs/hosts gives its host name, on the port its URL names (443 for
// https/wss, 80 for http), with a server certificate for its host names signed by the stand-ins'
// own CA (target/standins/ca.p12, made by build/standins-ca.sh; the JVM trusts it through
// -Djavax.net.ssl.trustStore). Data files are read from stubs/ (the working directory is the
// project's folder under Maven).
package standins

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInTls {
    private val ca: HeldCertificate by lazy {
        val trustStore = System.getProperty("javax.net.ssl.trustStore") ?: "target/standins/truststore.p12"
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "standins").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(trustStore).resolveSibling("ca.p12").inputStream().use { load(it, pass) } }
        val cert = ks.getCertificate("ca") as X509Certificate
        HeldCertificate(KeyPair(cert.publicKey, ks.getKey("ca", pass) as PrivateKey), cert)
    }

    /** A server certificate for [hosts], signed by the stand-ins' CA. */
    fun serverCertificates(hosts: List<String>): HandshakeCertificates {
        val leaf = HeldCertificate.Builder().commonName(hosts.first())
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.signedBy(ca).build()
        return HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
    }
}

/**
 * A stand-in answering on [hosts] (all at one loopback address of stubs/hosts), on 443 with TLS
 * and, when [plainHttp], also on 80 without.
 */
abstract class StandInServer(private val hosts: List<String>, private val plainHttp: Boolean = false) : Dispatcher(), Closeable {
    private val servers = mutableListOf<MockWebServer>()

    fun start() {
        val address = InetAddress.getByName(hosts.first())
        val tls = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(StandInTls.serverCertificates(hosts).sslSocketFactory(), false)
        }
        servers += tls
        if (plainHttp) servers += MockWebServer()
        servers.forEachIndexed { i, s -> s.dispatcher = this; s.start(address, if (i == 0) 443 else 80) }
    }

    override fun close() = servers.forEach { it.shutdown() }

    /** The host name the request was sent to. */
    protected fun RecordedRequest.host(): String = (getHeader("Host") ?: "").substringBefore(':').lowercase()

    protected fun RecordedRequest.query(name: String): String? = requestUrl?.queryParameter(name)

    protected fun text(code: Int, body: String, type: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body)

    companion object {
        /** The lines of a data file in stubs/, without blank lines and # comments. */
        fun dataLines(path: String): List<String> =
            File("stubs", path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }
}
