/* Stand-in for Conveyor's Windows launchers: an empty stdio.h, so that the JDK's jni.h can be included without a C library. */
