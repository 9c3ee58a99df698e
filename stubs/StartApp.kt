// Start example: runs the app in its host, Robolectric. Starts both stand-ins, launches main_page, lets it run its
// start-up, then prints what the page shows and the devices loaded. Run it with the README's start command.
package stubs

import android.view.View
import android.widget.TextView
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.main_page
import com.example.aalberts_app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val platform = Host.start()
        val page = Robolectric.buildActivity(main_page::class.java).setup().get()
        Host.runUntil { helper.startActionEnded.value == true && helper.serverOnline.value == true }
        println("Application: ${page.findViewById<TextView>(R.id.App_Name).text} (${page.findViewById<TextView>(R.id.App_ID).text})")
        println("Server banner shown: ${page.findViewById<View>(R.id.server_status_banner).visibility == View.VISIBLE}")
        println("Loading dialog open: ${page.supportFragmentManager.findFragmentByTag("loading_dialog") != null}")
        helper.device_list.forEach { println("Device ${it.identifier}: ${it.name} (decoder ${it.id})") }
        Host.stop(platform)
    }
}
