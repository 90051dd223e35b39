/*
 * Holds the GitHubOptions type used when the GitHub options are read eagerly.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigOptType3 : TypeHolder<SiteConfig.GitHubOptions, Type>()
