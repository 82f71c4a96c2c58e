/*
 * Sends an OtherProgressOperation on streamManagementChannel; sending may suspend the caller.
 */
package com.briridor.playassure

suspend fun PlayAssureConfigImpl.sendOtherProgress(){
    val otherProgressOperation = OtherProgressOperation(this)
    streamManagementChannel.send(otherProgressOperation)
}
