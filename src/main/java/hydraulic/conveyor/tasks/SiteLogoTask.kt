/*
 * Renders rounded icons for the site through the shared base task, under the short name "site".
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig

@SiteScope
class SiteLogoTask(build: ConveyorBuildContext, appConfig: AppConfig) : AbstractRenderedIconsTask(build, IconStyle.ROUNDED, appConfig, "site")
