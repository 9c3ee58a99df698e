// Stand-in for the MQTT server: Debian's mosquitto, a served broker, does the broker's work on this machine, over TLS
// only, and a small responder answers the app's topics as Helper/MQTT.kt expects: "01" on API/ping after "00"; on
// API/pairing and API/unpairing "01" when the JSON carries what the topic needs (sn and asset; sn), "02" when not. It
// keeps the pairing and unpairing notices it received. The broker's certificate is a self-signed one for 127.0.0.1,
// made with Debian's openssl, that this JVM is told to trust, as a device trusts its broker's certificate.
package stubs

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class MqttStub {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var broker: Process
    private val replies = Executors.newSingleThreadExecutor()
    private lateinit var responder: MqttClient

    val url = "ssl://127.0.0.1:$port"
    /** Topic and payload of each pairing or unpairing notice received. */
    val notices = CopyOnWriteArrayList<Pair<String, String>>()

    fun start(): MqttStub {
        val config = File.createTempFile("mosquitto", ".conf").apply {
            writeText("listener $port 127.0.0.1\ncertfile ${certificate.resolve("cert.pem")}\n" +
                "keyfile ${certificate.resolve("key.pem")}\nallow_anonymous true\npersistence false\n")
            deleteOnExit()
        }
        broker = ProcessBuilder("mosquitto", "-c", config.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(broker.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start" }
            Thread.sleep(20)
        }
        responder = MqttClient(url, "stub-responder", MemoryPersistence())
        responder.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                val reply = reply(topic, message.toString()) ?: return
                replies.execute { responder.publish(topic, MqttMessage(reply.toByteArray())) }
            }
        })
        responder.connect()
        responder.subscribe(arrayOf("API/ping", "API/pairing", "API/unpairing"))
        return this
    }

    fun stop() {
        responder.disconnect()
        replies.shutdown()
        broker.destroy()
        broker.waitFor()
    }

    companion object {
        /** The folder of the broker's certificate and key, made once; this JVM's TLS clients trust that certificate. */
        val certificate: File by lazy {
            val dir = Files.createTempDirectory("mqtt-stub").toFile()
            val openssl = ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                "-keyout", dir.resolve("key.pem").path, "-out", dir.resolve("cert.pem").path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            check(openssl.waitFor() == 0) { "openssl did not make the broker's certificate" }
            // mosquitto started by root reads them as its own user
            listOf(dir, dir.resolve("key.pem")).forEach { it.setReadable(true, false) }
            dir.setExecutable(true, false)
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("broker", dir.resolve("cert.pem").inputStream()
                    .use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            }
            dir.resolve("trusted.p12").outputStream().use { trusted.store(it, "stub".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("trusted.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stub")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            dir
        }
    }

    // The responder's own answers come back on the same topics: they are neither "00" nor JSON, so they get none.
    private fun reply(topic: String, payload: String): String? {
        if (topic == "API/ping") return if (payload == "00") "01" else null
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        notices.add(topic to payload)
        val needed = if (topic == "API/pairing") listOf("sn", "asset") else listOf("sn")
        return if (needed.all { json.optString(it).isNotEmpty() }) "01" else "02"
    }
}
