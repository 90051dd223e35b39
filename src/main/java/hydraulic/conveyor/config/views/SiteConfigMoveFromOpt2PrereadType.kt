/*
 * Carries the SiteConfig.S3Options target type used by the preread path of
 * SiteConfigMoveFromSpecialInlinedOptDefaultClosure2.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigMoveFromOpt2PrereadType constructor() : TypeHolder<SiteConfig.S3Options, Type>()
