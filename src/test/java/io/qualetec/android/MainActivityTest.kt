/*
 * Checks that launching with no stored token puts the sign-in screen on top, and that finishing it
 * brings the sign-in screen back.
 */
package io.qualetec.android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun withoutTokenSignInOpensOverMainScreen() {
        val host = AppHost().launch()
        assertTrue(host.top is LoginActivity)
        host.top.finish()
        host.settle()
        assertTrue(host.top is LoginActivity)
    }
}
