package com.briridor.common

import android.content.Context
import com.briridor.common.licence.LicenceServer
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger

/** Start, registration and release of the Briridor components a library uses. */
object CommonFunctions {

    /** Sets up the application context and the settings and event repositories. */
    fun initializeBriridorCommonComponents(context: Context) {
        GlobalAppContext.getInstance(context)
        ISettingsRepository.getInstance(context)
        IEventRepository.getInstance(context)
        Logger.v("Briridor common components initialized")
    }

    /**
     * Registers this device with the licence server and stores the status it answers in the
     * settings. Returns that status (1 authenticated, 2 or 3 no valid licence).
     */
    fun registerBriridorCommonComponents(
        context: Context,
        publicKey: String,
        privateKey: String,
        userId: String,
        externalDeviceId: String?
    ): Int {
        val status = LicenceServer.register(publicKey, privateKey, userId, externalDeviceId)
        val settings = ISettingsRepository.getInstance(context)
        settings.saveServerSettings(settings.serverSettings.copy(authenticationStatus = status))
        Logger.i("Registration for user $userId answered with status $status")
        return status
    }

    /** The stored status: 0 or 4 not registered, 1 authenticated, 2 or 3 no valid licence. */
    fun checkBriridorCommonComponentsAuthenticationStatus(context: Context): Int =
        ISettingsRepository.getInstance(context).serverSettings.authenticationStatus

    /** Ends use of the components; stored settings and recorded events are kept. */
    fun releaseBriridorCommonComponents(context: Context) {
        Logger.v("Briridor common components released for ${context.packageName}")
    }
}
