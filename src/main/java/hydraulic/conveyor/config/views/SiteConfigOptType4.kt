/*
 * Holds the S3Options type used when the S3 options are read eagerly.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigOptType4 : TypeHolder<SiteConfig.S3Options, Type>()
