/*
 * Builds ConveyorEvidence by parsing the server's evidence instructions as config text, resolving
 * their substitutions against the user's config and turning the evidence-template object into
 * string properties.
 */
@file:JvmName("LicenseAuthorizationClientKt")

package hydraulic.conveyor.app.licensing

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType

import hydraulic.conveyor.licensing.protocol.ConveyorEvidence

/** Constructs licensing evidence from the server's evidence template, resolved against the user's config. */
fun LicenseAuthorizationClient.evidenceFromConfig(userConfig: Config): ConveyorEvidence {
    val evidenceTmpl = ConfigFactory.parseString(evidenceInstructionsAsString)
        .resolveWith(userConfig)
        .getObject("evidence-template")
    val evidencePropsFromTemplate =  evidenceTmpl
        .entries
        .filter { (_, value) -> value.valueType() != ConfigValueType.NULL }
        .associate { (k, v) -> k to v.render().removeSurrounding("\"") }
    return ConveyorEvidence(evidencePropsFromTemplate)
}
