// The host's part of a run under Robolectric, shared by the start example and the tests: starts the two stand-ins,
// points the app's two server settings at them, gives the Robolectric device a network with internet, and drives
// the main looper (and its clock) until a condition holds.
package stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.example.aalberts_app.Helper.helper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

object Host {
    lateinit var mqtt: MqttStub

    fun start(): PlatformStub {
        val platform = PlatformStub()
        mqtt = MqttStub().start()
        helper.api_url = platform.url
        helper.broker_url = mqtt.url
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return platform
    }

    fun stop(platform: PlatformStub) {
        platform.stop()
        mqtt.stop()
    }

    /** Runs the main looper 100 ms of device time at a step until [condition] holds; false after [seconds] of real time. */
    fun runUntil(seconds: Long = 20, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }
}
