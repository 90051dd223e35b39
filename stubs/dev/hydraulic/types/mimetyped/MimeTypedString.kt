// Stand-in for the maker's typed values: a piece of text together with its MIME type, such as a Markdown message.
package dev.hydraulic.types.mimetyped

/** [text] in the format [mimeType] names. The string form is the text itself, which for Markdown reads fine as it is. */
data class MimeTypedString(val mimeType: String, val text: String) {
    override fun toString() = text

    companion object {
        @JvmStatic
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
