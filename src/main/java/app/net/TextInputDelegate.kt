/*
 * Gathers unrelated helpers behind one open class: pass-through hooks for input connections, key
 * listeners and filters, a Cipher factory for the engine-wrapper interface, a package-signature
 * lookup, and a reflective write to a View flag field. The companion holds the cached reflection
 * lookup, shared by every instance. It also holds static helpers that delete text around the
 * cursor while removing emoji spans whole, rebuild a SavedStateHandle from a bundle, and build a
 * two-point Path. No shown constructor stores its arguments.
 */
package app.net

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.method.KeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.emoji2.text.EmojiSpan
import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import com.google.crypto.tink.subtle.EngineWrapper
import java.lang.reflect.Field
import java.security.NoSuchAlgorithmException
import java.security.Provider
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

open class TextInputDelegate : MenuPresenter.Callback, EngineWrapper<Cipher> {
    constructor(kind: Int)

    constructor(kind: Int, extra: Any?)

    constructor(view: RecyclerView)

    constructor() : this(24, null)

    /**
     * By default the connection is returned unchanged, null included.
     */
    open fun wrapInputConnection(connection: InputConnection?, editorInfo: EditorInfo?): InputConnection? {
        return connection
    }

    open fun setFocusable(focusable: Boolean) {}

    open fun setEnabledState(enabled: Boolean) {}

    open fun shouldHandleSpan(span: Spannable?): Boolean = false

    open fun setSpanWatchersEnabled(enabled: Boolean) {}

    open fun setSyncEnabled(enabled: Boolean) {}

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean = false

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Cipher = if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)

    open fun getKeyListener(listener: KeyListener?): KeyListener? = listener

    open fun getFilters(filters: Array<out InputFilter>?): Array<out InputFilter>? = filters

    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSigningSignatures(
        manager: PackageManager,
        packageName: String
    ): Array<Signature>? {
        // Throws NameNotFoundException when the package is not installed.
        val info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

        return info.signatures
    }

    /**
     * Replaces the visibility bits (mask 0xc) of View.mViewFlags through reflection.
     */
    open fun applyViewFlag(view: View, flag: Int) {
        // The field is looked up once per process. A missing field is cached as null, so later
        // calls return at once without retrying.
        if (!viewFlagsResolved) {
            viewFlagsField = try {
                View::class.java.getDeclaredField("mViewFlags").apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                null
            }
            viewFlagsResolved = true
        }

        val field = viewFlagsField ?: return
        try {
            val flags = field.getInt(view)
            // Only the bits under mask 0xc are cleared before flag is OR-ed in; all other bits
            // keep their value. An access failure leaves the view unchanged.
            field.setInt(view, (flags and 0xc.inv()) or flag)
        } catch (e: IllegalAccessException) {
        }
    }

    companion object {
        /**
         * Becomes true after the first lookup attempt, whether or not the field was found.
         */
        var viewFlagsResolved = false
        var viewFlagsField: Field? = null
        var instance: TextInputDelegate? = null

        /**
         * Deletes text around a collapsed selection, counting code points when [inCodePoints] is set,
         * and widens the range so that any [EmojiSpan] it touches is removed whole.
         */
        fun deleteSurroundingText(
            connection: InputConnection?,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // A missing editable or connection, or a negative length, refuses the request with
            // false.
            if (editable == null || connection == null || beforeLength < 0 || afterLength < 0) {
                return false
            }
            var start = Selection.getSelectionStart(editable)
            var end = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled; no selection or a ranged selection returns
            // false.
            if (start == -1 || end == -1 || start != end) {
                return false
            }
            if (inCodePoints) {
                // Walks backward over whole code points. With "a" plus a two-char emoji and the
                // cursor at 3, beforeLength 1 steps to 2 (low surrogate, pending), then to 1 (high
                // surrogate), giving start 1.
                var remainingBefore = maxOf(beforeLength, 0)
                val length1 = editable.length
                if (start < 0 || length1 < start || remainingBefore < 0) {
                    start = -1
                } else {
                    var waitingForSurrogate = false
                    while (remainingBefore != 0) {
                        start--
                        if (start < 0) {
                            // Reaching the text start stops at 0, unless half a surrogate pair is
                            // still pending.
                            start = if (waitingForSurrogate) -1 else 0
                            break
                        }
                        val char = editable[start]
                        if (waitingForSurrogate) {
                            if (!Character.isHighSurrogate(char)) {
                                start = -1
                                break
                            }
                            remainingBefore--
                            waitingForSurrogate = false
                        } else if (!Character.isSurrogate(char)) {
                            remainingBefore--
                        } else if (Character.isHighSurrogate(char)) {
                            // A high surrogate with no low surrogate after it is unpaired, so the
                            // range is rejected.
                            start = -1
                            break
                        } else {
                            waitingForSurrogate = true
                        }
                    }
                }
                // Walks forward the same way, moving end past both chars of each pair before
                // counting one code point.
                var remainingAfter = maxOf(afterLength, 0)
                val length2 = editable.length
                if (end < 0 || length2 < end || remainingAfter < 0) {
                    end = -1
                } else {
                    var waitingForSurrogate = false
                    while (remainingAfter != 0) {
                        // Running out of text stops early, but ending inside a pair rejects the
                        // range.
                        if (end >= length2) {
                            if (waitingForSurrogate) {
                                end = -1
                            }
                            break
                        }
                        val char = editable[end]
                        if (waitingForSurrogate) {
                            if (!Character.isLowSurrogate(char)) {
                                end = -1
                                break
                            }
                            remainingAfter--
                            end++
                            waitingForSurrogate = false
                        } else if (!Character.isSurrogate(char)) {
                            remainingAfter--
                            end++
                        } else if (Character.isLowSurrogate(char)) {
                            // A low surrogate met first is unpaired, so the range is rejected.
                            end = -1
                            break
                        } else {
                            end++
                            waitingForSurrogate = true
                        }
                    }
                }
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // Char mode only clamps: cursor 3, before 5, after 2, length 4 gives [0, 4).
                start = maxOf(start - beforeLength, 0)
                end = minOf(end + afterLength, editable.length)
            }
            // Any span that overlaps the computed range is picked up, even one that only partly
            // overlaps.
            val spans = editable.getSpans(start, end, EmojiSpan::class.java)
            // Text is deleted only when at least one EmojiSpan overlaps the range; otherwise
            // nothing changes.
            if (spans == null || spans.isEmpty()) {
                return false
            }
            for (span in spans) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                // The range grows to cover each span, so range [2, 3) and span [1, 3) become [1,
                // 3).
                start = minOf(spanStart, start)
                end = maxOf(spanEnd, end)
            }
            // Span bounds could lie outside the text, so the range is clamped before deleting.
            val safeStart = maxOf(start, 0)
            val safeEnd = minOf(end, editable.length)
            // The delete is wrapped in a batch edit so the connection sees one change.
            connection.beginBatchEdit()
            editable.delete(safeStart, safeEnd)
            connection.endBatchEdit()
            return true
        }

        fun restoreState(inputState: Bundle?, fallbackState: Bundle?): SavedStateHandle {
            // Without saved keys/values, the fallback's entries are copied; both null gives an
            // empty SavedStateHandle.
            if (inputState == null) {
                if (fallbackState == null) {
                    return SavedStateHandle()
                }
                // The fallback's entries are copied into a new map, so later edits to the bundle
                // do not reach the handle.
                val values = HashMap<String, Any?>()
                for (key in fallbackState.keySet()) {
                    values[key] = fallbackState.get(key)
                }
                return SavedStateHandle(values)
            }

            val keys = inputState.getParcelableArrayList<Parcelable>("keys")
            val values = inputState.getParcelableArrayList<Parcelable>("values")
            // The key and value lists must both exist and match in size; otherwise check throws
            // IllegalStateException.
            check(keys != null && values != null && keys.size == values.size) { "Invalid bundle passed as restored state" }

            // LinkedHashMap keeps the restored entries in the saved order.
            val result = LinkedHashMap<String, Any?>()
            val count = keys.size
            for (index in 0 until count) {
                // Keys are cast to String, so a non-string key throws ClassCastException.
                result[keys[index] as String] = values[index]
            }
            return SavedStateHandle(result)
        }

        /**
         * Builds a single straight segment from the start point to the end point.
         */
        fun createLine(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }
    }

}
