package app.net

/**
 * The ranges of [input] between successive matches of [pattern], from [start] on; [pattern] gives the
 * next match at or after an index as its start and length. A positive [limit] caps the number of ranges.
 */
class MatchSequence(
    val input: CharSequence,
    val start: Int,
    val limit: Int,
    val pattern: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = MatchSequenceIterator(this)
}
