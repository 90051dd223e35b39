/*
 * Declares an exception that passes its message unchanged to UserError.
 */
package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError

class NoSupportedMachinesException(message: String) : UserError(message)
