package app.net

import java.security.Provider

/** Told when a menu item is checked and asked to handle one. */
interface y90 {
    fun b(menu: a90, checked: Boolean)
    fun m(menu: a90): Boolean
}

/** Looks up a cipher by algorithm, from [provider] when given. */
interface yp {
    fun a(algorithm: String, provider: Provider?): Any
}

/** A menu. */
open class a90

/** A span that text deletion removes whole. */
open class hs0

/** A restored state: its values by key, in order. */
class vj0(val values: Map<String, Any?> = emptyMap())
