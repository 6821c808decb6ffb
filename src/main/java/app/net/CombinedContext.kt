/*
 * Keeps a coroutine context as a left-leaning chain of nodes, each holding one element and the
 * context to its left. Lookup, removal, folding and equality all walk that chain. Adding a context
 * folds its elements in one at a time, first removing any element that has the same key.
 */
package app.net

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

internal class CombinedContext(
    private val element: Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {

    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // Each node checks its own element first and then moves left; the final left that is
            // not a CombinedContext answers the lookup itself.
            val e = cur.element[key]
            if (e != null) return e
            val n = cur.left
            if (n is CombinedContext) cur = n else return n[key]
        }
    }

    /**
     * The left side is folded first and this element last, so the operation sees elements from
     * oldest to newest, which is the order toString prints.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        // If this node's element has the key, dropping it leaves exactly the left context.
        if (element[key] != null) return left
        val n = left.minusKey(key)
        return when {
            // When nothing to the left matched, the same instance is returned without rebuilding;
            // an empty remainder collapses to the bare element.
            n === left -> this
            n === EmptyCoroutineContext -> element
            else -> CombinedContext(element, n)
        }
    }

    private fun size(): Int {
        var cur = this
        // Counting starts at 2 because the innermost node's left is a single element, so that node
        // alone holds two.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal sizes plus every element of this chain being found in other by key and equality
        // means both hold the same elements, in any order.
        if (other !is CombinedContext || other.size() != size()) return false
        var cur = this
        while (true) {
            if (!other.contains(cur.element)) return false
            val n = cur.left
            if (n is CombinedContext) cur = n else return other.contains(n as Element)
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    // Adds the elements one by one, replacing any element with the same key
    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this
        else context.fold<CoroutineContext>(this) { acc: CoroutineContext, element: Element ->
            val rest = acc.minusKey(element.key)
            if (rest === EmptyCoroutineContext) element else CombinedContext(element, rest)
        }

    override fun toString(): String =
        "[" + fold("") { acc: String, e: Element -> if (acc.isEmpty()) e.toString() else "$acc, $e" } + "]"
}
