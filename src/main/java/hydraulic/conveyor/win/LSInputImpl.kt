/*
 * Wraps a schema document's text as a DOM LSInput, so that a schema factory's resource resolver
 * can hand it back. The text is offered both as a character stream and as string data, and the
 * namespace serves as the public id. Every setter ignores its argument, so the input stays as
 * constructed.
 */
package hydraulic.conveyor.win

import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import org.w3c.dom.ls.LSInput

/** A schema document given as text, returned by a schema factory's resource resolver for the [namespace] it defines. */
internal class LSInputImpl(private val namespace: String, private val text: String) : LSInput {
    /**
     * Each call returns a new reader positioned at the start of the text, so the input can be read
     * more than once.
     */
    override fun getCharacterStream(): Reader = StringReader(text)
    override fun setCharacterStream(characterStream: Reader?) {}
    override fun getByteStream(): InputStream? = null
    override fun setByteStream(byteStream: InputStream?) {}
    override fun getStringData(): String = text
    override fun setStringData(stringData: String?) {}
    override fun getSystemId(): String? = null
    override fun setSystemId(systemId: String?) {}
    override fun getPublicId(): String = namespace
    override fun setPublicId(publicId: String?) {}
    override fun getBaseURI(): String? = null
    override fun setBaseURI(baseURI: String?) {}
    override fun getEncoding(): String? = null
    override fun setEncoding(encoding: String?) {}
    override fun getCertifiedText(): Boolean = false
    override fun setCertifiedText(certifiedText: Boolean) {}
}
