// Stand-in for androidx emoji2's EmojiSpan, which only Google's Maven serves: the span type that
// TextInputDelegate.deleteSurroundingText removes whole.
package androidx.emoji2.text

open class EmojiSpan
