package hydraulic.conveyor.win.signing

import net.jsign.Signable

/**
 * Wrapper that just replaces the toString of something we're signing with a human readable name.
 */
class LabelledSignable(private val delegate: Signable, private val name: String) : Signable by delegate {
    override fun toString(): String = name
}
