package io.qualetec.android

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.qualetec.stubs.Stubs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command, not a test: starts the stand-ins of stubs/, then the app from its launcher activity as
 * Android would, and prints what the screen on top shows. With -Demail= and -Dpassword= it signs in first.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val stubs = Stubs()
        stubs.pointAt(RuntimeEnvironment.getApplication())
        val host = AppHost().launch()
        val email = System.getProperty("email")
        if (email != null && host.top is LoginActivity) {
            host.top.findViewById<EditText>(R.id.email).setText(email)
            host.top.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
            host.top.findViewById<View>(R.id.loginButton).performClick()
            host.until { host.top is MainActivity || host.top.findViewById<View>(R.id.loginButton).isEnabled }
            Thread.sleep(1000)
            host.settle()
        }
        println("== ${host.top.javaClass.simpleName} ==")
        show(host.top.window.decorView)
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog ==")
            show(it.window!!.decorView)
        }
        stubs.stop()
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotEmpty()) println("${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
