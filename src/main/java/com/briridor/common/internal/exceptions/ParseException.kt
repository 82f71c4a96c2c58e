package com.briridor.common.internal.exceptions

import java.io.IOException

/** A manifest could not be parsed. */
class ParseException(message: String) : IOException(message)
