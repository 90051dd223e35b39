/*
 * Exception for an EXE without a .rsrc section; its message names the linker flag to pass.
 */
package hydraulic.conveyor.win

class NoRSRCSectionException :
    Exception("No .rsrc section in EXE. Please pass /MANIFEST:EMBED to the linker when compiling the binary.")
