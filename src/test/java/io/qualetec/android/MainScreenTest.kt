/*
 * Tests MainActivity against the stub backend: each test signs a seeded account in, launches the
 * app through AppHost, waits until the screen has loaded and then checks the plan panel, region
 * list, terms, tax form, presence and globe. Later waits use a fresh AppHost, whose empty stack
 * makes until only idle the main looper, because settle returns as soon as it finds no activity.
 */
package io.qualetec.android

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.qualetec.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Points the app at the stub servers before any activity starts; stop shuts them down after
     * each test.
     */
    private val stubs = Stubs().apply { pointAt(RuntimeEnvironment.getApplication()) }

    @After
    fun stop() = stubs.stop()

    /**
     * Stores a session before launching, so the app opens straight onto MainActivity, which the
     * cast relies on.
     */
    private fun mainScreen(email: String, ready: (MainActivity) -> Boolean): MainActivity {
        stubs.signIn(email)
        val host = AppHost().launch()
        val main = host.top as MainActivity
        host.until { ready(main) }
        return main
    }

    @Test
    fun panelFollowsThePlan() {
        for ((email, texts) in mapOf("free@example.com" to "Free 1 GB 50 MB 1 GB", "basic@example.com" to "Basic 30 GB 2.0 GB 30 GB",
            "premium@example.com" to "Premium 100 GB 1000 MB ∞")) {
            // For premium, the screen counts as ready only once the region spinner shows, which
            // comes after the badge text.
            val main = mainScreen(email) { it.vpnPlanBadge.text.isNotEmpty() && (it.prefs.vpnPlan != "premium" || it.vpnRegionSpinner.isShown) }
            assertEquals(texts, listOf(main.vpnPlanBadge, main.vpnCredits, main.vpnUsage, main.vpnCap).joinToString(" ") { it.text })
            assertEquals(email != "free@example.com", main.vpnCountrySpinner.isEnabled)
            assertEquals(email == "premium@example.com", main.vpnRegionSpinner.isShown)
            assertEquals(email == "premium@example.com", main.findViewById<View>(R.id.performanceMode).isShown)
        }
    }

    @Test
    fun regionsReloadKeepingTheChoice() {
        val main = mainScreen("premium@example.com") { it.vpnRegionSpinner.isShown }
        val spinner = main.vpnRegionSpinner
        // Labels are compared after their leading icon and trailing State/Province are stripped.
        assertEquals(listOf("Any", "California (2) \uD83D\uDFE2 42 ms", "New York (1) \uD83D\uDFE1 120 ms", "Texas (1)"),
            (0 until spinner.count).map { (spinner.getItemAtPosition(it) as String).removePrefix("\uD83C\uDFD9\uFE0F ").removeSuffix(" State/Province") })
        spinner.setSelection(2)
        // Reloading the same country keeps position 2; switching to country 1 resets the spinner
        // to position 0 and leaves a two-entry list.
        for ((country, kept) in listOf(0 to 2, 1 to 0)) {
            val old = spinner.adapter
            if (country == 0) main.refreshVpnNodes() else main.vpnCountrySpinner.setSelection(country)
            // Waits for a new adapter, so the check runs on the reloaded list.
            AppHost().until { spinner.adapter !== old }
            assertEquals(kept, spinner.selectedItemPosition)
        }
        assertEquals(2, spinner.count)
    }

    @Test
    fun termsAcceptedAtTheBackend() {
        mainScreen("premium@example.com") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Accepting the terms dialog has to reach the backend, where it shows up as tos_agreed set
        // on the account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost().until { stubs.backend.account("premium@example.com").getBoolean("tos_agreed") }
    }

    @Test
    fun taxInfoLoadedSubmittedAndRefused() {
        val main = mainScreen("basic@example.com") { it.findViewById<EditText>(R.id.taxFullName).text.toString() == "Bea Basic" }
        val status = main.findViewById<TextView>(R.id.taxStatus)
        main.findViewById<EditText>(R.id.taxIdNumber).setText("DE999")
        main.findViewById<View>(R.id.taxSubmit).performClick()
        AppHost().until { status.text.isNotEmpty() }
        assertEquals("Tax info saved", status.text)
        assertEquals("DE999", stubs.backend.account("basic@example.com").getJSONObject("tax_info").getString("id_number"))
        // A blank country is refused: the backend's message appears and the submit button is
        // enabled again.
        main.findViewById<EditText>(R.id.taxCountry).setText(" ")
        main.findViewById<View>(R.id.taxSubmit).performClick()
        AppHost().until { status.text != "Tax info saved" && main.findViewById<View>(R.id.taxSubmit).isEnabled }
        assertEquals("country is required", status.text)
    }

    @Test
    fun presenceAndGlobeFollowTheScreen() {
        val device = stubs.signIn("basic@example.com")
        // Built outside AppHost so the test can drive pause and stop itself.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val status = { stubs.backend.devices.getValue(device).getString("status") }
        AppHost().until { status() == "online" }
        val web = shadowOf(controller.get().globe.webView)
        assertEquals("https://app.orbis.example", web.lastLoadDataWithBaseURL.baseUrl)
        // htmlLoaded stays false until the page reports it has finished, which the test triggers
        // by hand.
        assertFalse(controller.get().globe.htmlLoaded)
        web.webViewClient.onPageFinished(controller.get().globe.webView, "https://app.orbis.example/")
        // Escaped slashes are undone before looking for the data URL in the injected script.
        assertTrue(web.lastEvaluatedJavascript.replace("\\/", "/").contains("\"${stubs.backend.url}/api/admin/globe-data\""))
        controller.pause().stop()
        // Pausing and stopping have to hide the globe and then mark the device offline.
        assertEquals("if(window.setGlobeVisible) setGlobeVisible(false);", web.lastEvaluatedJavascript)
        AppHost().until { status() == "offline" }
    }
}
