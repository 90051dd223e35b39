package hydraulic.conveyor.win.signing

private val CANNOT_MOVE_CERT_TABLE_ERROR = "The certificate table isn't at the end of the file"
