/*
 * Holds the GitHubOptions type that SiteConfigOptReader3 passes to each config read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigOptReaderType3 : TypeHolder<SiteConfig.GitHubOptions, Type>()
