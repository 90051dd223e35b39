package hydraulic.conveyor.app

const val TASK_PATH_PREFIX: String = "TASK/"
