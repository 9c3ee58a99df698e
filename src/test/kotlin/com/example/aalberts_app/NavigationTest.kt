/*
 * Checks navigation from the started app. Every toolbar menu item opens its page and finishes the
 * page it was clicked on. Horizontal swipes on a page's root view start the neighbouring page.
 * Swipes are built from raw touch events, so the page's own gesture handling is what gets tested.
 */
package com.example.aalberts_app

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.example.aalberts_app.Page.desappairerAsset
import com.example.aalberts_app.Page.desappairerTracer
import com.example.aalberts_app.Page.main_page
import com.example.aalberts_app.Page.pairer
import com.example.aalberts_app.Page.statut_asset
import com.example.aalberts_app.Page.statut_tracer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavigationTest : AppTest() {

    @Test
    fun menuOpensEveryPage() {
        val page = startApp()
        val pages = mapOf(
            R.id.main_page to main_page::class.java,
            R.id.statut_tracer to statut_tracer::class.java,
            R.id.statut_asset to statut_asset::class.java,
            R.id.pairing to pairer::class.java,
            R.id.unpairingAsset to desappairerAsset::class.java,
            R.id.unpairingTracer to desappairerTracer::class.java,
        )
        // The main page is the origin for every click. Each menu() call takes the next activity it
        // started, so each item's target is checked in turn.
        for ((item, type) in pages) {
            val opened = menu<Activity>(page, item)
            assertEquals(type, opened.javaClass)
            assertNotNull(opened.findViewById<Toolbar>(R.id.menuApp))
            // The banner stays hidden because startApp() waited until helper.serverOnline was
            // true.
            assertEquals(View.GONE, opened.findViewById<View>(R.id.server_status_banner).visibility)
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun flingsMoveBetweenNeighbourPages() {
        val page = startApp()
        // A right-to-left swipe (600 to 100) on the main page starts statut_tracer. The reverse
        // swipe on that page leads back to main_page.
        fling(page, 600f, 100f)
        val tracer = next<statut_tracer>(page)
        fling(tracer, 100f, 600f)
        assertEquals(main_page::class.java.name, shadowOf(tracer).nextStartedActivity.component!!.className)

        val last = menu<desappairerTracer>(tracer, R.id.unpairingTracer)
        // This drops the activities started so far, so the null check below only sees what the
        // swipe started. A right-to-left swipe on desappairerTracer must start nothing.
        shadowOf(last).clearNextStartedActivities()
        fling(last, 600f, 100f)
        assertNull(shadowOf(last).nextStartedActivity)
    }

    private fun fling(page: Activity, fromX: Float, toX: Float) {
        val root = page.findViewById<View>(R.id.main_page)
        // The three events share one down time and span 40 ms, with the move at the midpoint, for
        // example 600, 350, 100 for the first swipe. y stays at 300 so the motion is purely
        // horizontal.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300f, 0))
    }
}
