package hydraulic.conveyor.linux

const val APT_SUBDIRECTORY_NAME = "debian"
