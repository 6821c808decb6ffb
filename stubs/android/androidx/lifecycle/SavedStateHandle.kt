// Stand-in for androidx lifecycle's SavedStateHandle, which only Google's Maven serves: the state that
// TextInputDelegate.restoreState builds, its values readable by key.
package androidx.lifecycle

class SavedStateHandle(initialState: Map<String, Any?> = emptyMap()) {
    private val regular = LinkedHashMap(initialState)

    fun keys(): Set<String> = regular.keys

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T? = regular[key] as T?
}
