// Stand-in for the Briridor licence server that CommonFunctions.registerBriridorCommonComponents
// asks. The real server is not part of this project; this one refuses every registration.
package com.briridor.common.licence

object LicenceServer {
    /** Status: no valid licence. */
    const val STATUS_NO_VALID_LICENCE = 2

    /** Always answers [STATUS_NO_VALID_LICENCE], whatever it is given. */
    @Suppress("UNUSED_PARAMETER")
    fun register(publicKey: String, privateKey: String, userId: String, externalDeviceId: String?): Int =
        STATUS_NO_VALID_LICENCE
}
