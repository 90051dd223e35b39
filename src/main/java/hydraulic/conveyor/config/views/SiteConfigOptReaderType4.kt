/*
 * Holds the S3Options target type, exposed through type, for typed config reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigOptReaderType4 : TypeHolder<SiteConfig.S3Options, Type>()
