package com.briridor.playassure.internal.hlsparser

/**
 * A data class describing the results of a manifest parsing attempt.
 * @property [success] A [Boolean] describing the success result of
 * the parsing attempt
 * @property [errorMessage] A [String] describing the error message if
 * parsing failed
 * */
internal data class ParserResultState(
    val success: Boolean,
    val errorMessage: String
)
