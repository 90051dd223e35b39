// Stand-in for the maker's app framework: thrown when a question can't be asked because no one is at a terminal.
package hydraulic.app.printables

class NoTerminalException : Exception("No interactive terminal is attached.")
