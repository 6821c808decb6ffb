/*
 * Tests the sign-in screen against the stub backend: each test launches the app, fills in and
 * submits the login form, then waits until the app settles on the main screen or shows an error.
 * Successes are checked through Prefs, and failures through the toast, the button state or the
 * code field's error.
 */
package io.qualetec.android

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import io.qualetec.stubs.Backend
import io.qualetec.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val stubs = Stubs()
    private lateinit var host: AppHost
    /**
     * A new Prefs on each read, so assertions see what the app last stored.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    @Before
    fun launch() {
        stubs.pointAt(RuntimeEnvironment.getApplication())
        host = AppHost().launch()
    }

    @After
    fun stop() = stubs.stop()

    private fun signIn(email: String, password: String) {
        host.top.findViewById<EditText>(R.id.email).setText(email)
        host.top.findViewById<EditText>(R.id.password).setText(password)
        host.top.findViewById<View>(R.id.loginButton).performClick()
    }

    @Test
    fun passwordSignInReachesLoadedMainScreen() {
        signIn("basic@example.com", "basic-pass")
        host.until { host.top is MainActivity && (host.top as MainActivity).vpnPlanBadge.text == "Basic" }
        assertNotNull(prefs.token)
        // The stored device id has to be that of the one device the backend registered.
        assertEquals(stubs.backend.devices.keys.single(), prefs.deviceId)
    }

    @Test
    fun wrongPasswordShowsBackendErrorAndReenablesButton() {
        signIn("basic@example.com", "wrong")
        // Waits for the button to be enabled again before reading the toast and checking that no
        // token was stored.
        host.until { host.top.findViewById<View>(R.id.loginButton).isEnabled }
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.token)
    }

    @Test
    fun totpPromptRejectsWrongCodeThenRemembersDevice() {
        signIn("totp@example.com", "totp-pass")
        host.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's view holds the code field first and the checkbox second.
        val box = shadowOf(dialog).view as LinearLayout
        val code = box.getChildAt(0) as EditText
        code.setText("12345")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.until { code.error != null }
        assertEquals("Invalid verification code", code.error.toString())
        // Computed by Backend.totp for the current time, so this attempt passes where 12345
        // failed.
        code.setText(Backend.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis()))
        (box.getChildAt(1) as CheckBox).isChecked = true
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.until { host.top is MainActivity && (host.top as MainActivity).vpnPlanBadge.text == "Basic" }
        // Ticking the checkbox is what makes the app keep a trust token.
        assertNotNull(prefs.trustToken)
        assertNotNull(prefs.deviceId)
    }
}
