/*
 * Reports the current active bitrates with the flag false, passing the list even when it is empty.
 */
package com.briridor.playassure

class OtherProgressOperation(private val config: PlayAssureConfigImpl):()->Unit{
    override fun invoke() {
        val activeStreamList = config.findCurrentActiveBitrates()
        config.report(activeStreamList, false)
    }

}
