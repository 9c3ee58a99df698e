package com.example.aalberts_app

import androidx.appcompat.widget.Toolbar
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.main_page
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        helper.api_url = "http://127.0.0.1:1"
        helper.broker_url = "tcp://127.0.0.1:1"
        val a = Robolectric.buildActivity(main_page::class.java).setup().get()
        assertNotNull(a.findViewById<Toolbar>(R.id.menuApp))
        assertNotNull(a.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }
}
