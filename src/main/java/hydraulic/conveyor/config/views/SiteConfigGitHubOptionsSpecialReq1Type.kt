/*
 * Carries the String target type that the required-key closure hands to config.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class SiteConfigGitHubOptionsSpecialReq1Type constructor() : TypeHolder<String, Type>()
