// Starts every outside-service stand-in of stubs/ (DX cluster, PSK Reporter, QRZ, Groq, Google
// Translate, the community MQTT broker) at the addresses of stubs/hosts until the process ends.
// By hand, after `mvn test-compile` and a test run (which makes target/standins/):
//   MAVEN_OPTS="-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standins/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=standins" mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standins.StartStandInsKt
package standins

fun main() {
    listOf(dxcluster.DxClusterStandIn(), pskreporter.PskReporterStandIn(), qrz.QrzStandIn(), groq.GroqStandIn(),
        translate.TranslateStandIn(), mqtt.MqttBrokerStandIn()).forEach { it.start() }
    println("Stand-ins running; stop with Ctrl-C")
    Thread.currentThread().join()
}
