package app.net

/** Lazy iterator over the ranges between successive matches. */
class MatchSequenceIterator(private val matcher: MatchSequence) : Iterator<IntRange> {
    private var state = -1  // -1 = unknown, 0 = done, 1 = has next
    private var matchCount = 0
    private var start = matcher.start.coerceAtMost(matcher.input.length)
    private var cursor = start
    private var current: IntRange? = null

    override fun hasNext(): Boolean {
        if (state == -1) advance()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) advance()
        if (state == 0) throw NoSuchElementException()
        // Resetting state forces the next call to search again.
        return current!!.also {
            current = null
            state = -1
        }
    }

    private fun advance() {
        // A cursor of -1 marks the final range as already returned.
        if (cursor < 0) {
            current = null
            state = 0
            return
        }

        // With a positive limit, the limit-th range takes everything left. For example, limit 1
        // yields the whole input.
        if (matcher.limit > 0) {
            matchCount++
            if (matchCount >= matcher.limit) {
                current = start..matcher.input.lastIndex
                cursor = -1
                state = 1
                return
            }
        }

        // This is reachable only after an empty match at the very end.
        if (cursor > matcher.input.length) {
            current = start..matcher.input.lastIndex
            cursor = -1
            state = 1
            return
        }

        val match = matcher.pattern(matcher.input, cursor)
        if (match == null) {
            current = start..matcher.input.lastIndex
            cursor = -1
            state = 1
        } else {
            val (mStart, mLen) = match
            current = start until mStart
            start = mStart + mLen
            // Without this step, a zero-length match would be found again at the same cursor
            // forever.
            cursor = start + if (mLen == 0) 1 else 0
            state = 1
        }
    }
}
