package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.config.AbstractLayoutTreeTask

/** A tree of files laid out from inputs, whose paths are resolved by Conveyor's build context. */
abstract class ConveyorLayoutTreeTask(build: ConveyorBuildContext, version: Int) : AbstractLayoutTreeTask(build, version)
