/*
 * Uses Robolectric to test TextInputDelegate's static helpers for text deletion and state
 * restoring, plus its instance helpers for view visibility, package signatures, provider lookup
 * and line paths.
 */
package app.net

import android.content.pm.*
import android.graphics.RectF
import android.os.Bundle
import android.text.*
import android.view.View
import android.view.inputmethod.BaseInputConnection
import androidx.emoji2.text.EmojiSpan
import androidx.lifecycle.SavedStateHandle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class TextInputDelegateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds text with a selection from sel and an EmojiSpan over span (the end is exclusive, so
     * 2..4 covers indices 2 and 3), runs the deletion and returns what is left.
     */
    private fun del(t: String, sel: IntRange, span: IntRange, before: Int, after: Int, cp: Boolean): String {
        val e = SpannableStringBuilder(t)
        Selection.setSelection(e, sel.first, sel.last)
        e.setSpan(EmojiSpan(), span.first, span.last, 0)
        TextInputDelegate.deleteSurroundingText(BaseInputConnection(View(app), true), e, before, after, cp)
        return "$e"
    }

    @Test fun deleteSurroundingText() {
        // Deleting one char before index 4 lands inside the span, so the whole span, c and d,
        // goes.
        assertEquals("abe", del("abcde", 4..4, 2..4, 1, 0, false))
        // In code-point mode, one before and one after each remove a whole surrogate pair on
        // either side of index 3.
        assertEquals("xy", del("x\uD83D\uDE00\uD83D\uDE00y", 3..3, 1..3, 1, 1, true))
        // With an unpaired surrogate before the cursor, code-point mode deletes nothing.
        assertEquals("a\uDE00b", del("a\uDE00b", 2..2, 0..3, 1, 0, true))
        // A non-empty selection, 1 to 2, leaves the text unchanged.
        assertEquals("abc", del("abc", 1..2, 0..3, 1, 0, false))
    }

    @Test fun restoreState() {
        // Keys and values are parallel lists; their order, b then a, is kept on restore.
        fun saved(vararg v: Int) = Bundle().apply {
            putStringArrayList("keys", arrayListOf("b", "a")); putIntegerArrayList("values", ArrayList(v.toList()))
        }
        fun SavedStateHandle.entries() = keys().map { it to get<Int>(it) }
        assertEquals(listOf("b" to 1, "a" to 2), TextInputDelegate.restoreState(saved(1, 2), null).entries())
        // One value for two keys is rejected.
        assertThrows(IllegalStateException::class.java) { TextInputDelegate.restoreState(saved(1), null) }
        // With no saved state, the defaults bundle fills the handle.
        assertEquals(listOf("k" to 1), TextInputDelegate.restoreState(null, Bundle().apply { putInt("k", 1) }).entries())
    }

    @Test fun delegateHelpers() {
        val d = TextInputDelegate(); val v = View(app)
        d.applyViewFlag(v, View.GONE); assertEquals(View.GONE, v.visibility)
        d.applyViewFlag(v, View.INVISIBLE); assertEquals(View.INVISIBLE, v.visibility)
        val pm = app.packageManager
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = "p"; signatures = arrayOf(Signature("01")) })
        assertArrayEquals(arrayOf(Signature("01")), d.getSigningSignatures(pm, "p"))
        assertThrows(PackageManager.NameNotFoundException::class.java) { d.getSigningSignatures(pm, "q") }
        val p = Security.getProvider("SunJCE")
        // A given provider is used as it is; null falls back to the default lookup by algorithm
        // name.
        assertSame(p, d.getInstance("AES", p).provider)
        assertEquals("AES", d.getInstance("AES", null).algorithm)
        val r = RectF(); TextInputDelegate.createLine(1f, 2f, 3f, 4f).computeBounds(r, true)
        assertEquals(RectF(1f, 2f, 3f, 4f), r)
    }
}
