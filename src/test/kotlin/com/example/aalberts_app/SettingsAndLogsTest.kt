/*
 * Covers the settings page and the log file. It tests the extended-log switch, clearing the logs
 * with and without confirmation, and the share and download menu items. AppTest deletes logFile
 * before each test, so a page clicked before start-up has written anything finds no file. Tests
 * that call startApp() find the lines start-up wrote. The main looper is idled after dialog
 * clicks, before the file is read again.
 */
package com.example.aalberts_app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.main_page
import com.example.aalberts_app.Page.settings
import com.example.aalberts_app.Page.statut_tracer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.MediaStoreStub

class SettingsAndLogsTest : AppTest() {

    private fun openSettings(page: main_page): settings {
        page.findViewById<ImageButton>(R.id.settings).performClick()
        return next(page)
    }

    @Test
    fun extendedLogsSwitchAddsTheAnswersToTheLog() {
        val page = startApp()
        val settings = openSettings(page)
        settings.findViewById<SwitchCompat>(R.id.extendLogs).performClick()
        assertTrue(helper.extendedLog)
        // The toolbar's navigation button has no id, so it is found as the first ImageButton
        // child. Clicking it runs finish().
        settings.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().first().performClick()
        assertTrue(settings.isFinishing)

        val tracer = menu<statut_tracer>(page, R.id.statut_tracer)
        tracer.findViewById<EditText>(R.id.Sn_scanned).setText("A1B2C3D4")
        tracer.findViewById<Button>(R.id.checkTracer).performClick()
        Host.runUntil { popup() != null }
        // With extendedLog on, the tracer check writes its API answer to the log, and that answer
        // names the tracer's spare dtwin.
        assertTrue(logFile.readLines().any { it.contains("CheckTracer answer : ") && it.contains("A1B2C3D4_TRACER_SPARE") })
    }

    @Test
    fun clearLogsEmptiesTheLogOnlyOnceConfirmed() {
        val settings = openSettings(startApp())
        // These are the lines written during start-up, which the negative answer must leave
        // exactly as they are.
        val lines = logFile.readLines()
        assertTrue(lines.isNotEmpty())
        settings.findViewById<Button>(R.id.clearLogs).performClick()
        assertEquals(settings.getString(R.string.clear_logs_text), popup())
        (newestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs pending main-thread work, so any clearing would have happened before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lines, logFile.readLines())

        settings.findViewById<Button>(R.id.clearLogs).performClick()
        (newestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // readText() succeeds here, so clearing leaves an empty file rather than no file.
        assertEquals("", logFile.readText())
    }

    @Test
    fun logsMenuTellsWhenThereIsNoLogFileYet() {
        // The menu items are clicked right after setup(), before start-up has written the log
        // file.
        val page = Robolectric.buildActivity(main_page::class.java).setup().get()
        shadowOf(page).clickMenuItem(R.id.shareLogs)
        assertEquals("The log file does not exist.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        shadowOf(page).clickMenuItem(R.id.downloadLogs)
        assertEquals("The log file does not exist.", ShadowToast.getTextOfLatestToast())
        // Waits for start-up to end so its work does not carry on into the next test.
        Host.runUntil { helper.startActionEnded.value == true }
    }

    @Test
    fun shareLogsOpensTheShareSheetWithTheLog() {
        val page = startApp()
        shadowOf(page).clearNextStartedActivities()
        shadowOf(page).clickMenuItem(R.id.shareLogs)
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent, which carries the log as a content URI.
        // Reading it through the resolver must give the same lines as the file.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val shared = page.contentResolver.openInputStream(uri)!!.bufferedReader().readLines()
        assertEquals(logFile.readLines(), shared)
    }

    @Test
    fun downloadLogsWritesOneDownloadsEntry() {
        // Registers a provider under the MediaStore authority so the Downloads insert and query
        // below have something to reach.
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        val page = startApp()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Downloading twice must still leave one entry, named after the log file and holding the
        // file's current text.
        repeat(2) { shadowOf(page).clickMenuItem(R.id.downloadLogs) }
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("app_logs_AALBERTS.txt", it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)))
            // Column 0 is taken as the row id to build the entry's URI.
            val entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0).toString())
            assertEquals(logFile.readText(), resolver.openInputStream(entry)!!.bufferedReader().readText())
        }
    }
}
