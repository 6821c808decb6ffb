package app.net

/** A region choice: its code (null for "any") and its label. */
data class CountryNode(val code: String?, val label: String)
