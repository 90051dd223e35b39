// Stand-in for the maker's typed values: a piece of text of a known format; here only Markdown messages are made.
package dev.hydraulic.types.mimetyped

/** Markdown [text]. The string form is the text itself, which for Markdown reads fine as it is. */
data class MimeTypedString(val text: String) {
    override fun toString() = text

    companion object {
        @JvmStatic
        fun markdown(text: String) = MimeTypedString(text)
    }
}
