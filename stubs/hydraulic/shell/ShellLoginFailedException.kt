// Stand-in for the maker's shell library: a Shell on another machine couldn't log in to it.
package hydraulic.shell

class ShellLoginFailedException(message: String) : Exception(message)
