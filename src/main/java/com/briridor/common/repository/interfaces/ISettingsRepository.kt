package com.briridor.common.repository.interfaces

import android.content.Context
import android.content.SharedPreferences
import com.briridor.common.data.ServerSettings

/**
 * The device's Briridor settings: the last [serverSettings] and the local registry of key/value
 * overrides, both kept in SharedPreferences (the registry in the file `briridor_registry`, one
 * string per key, where an app may write values such as `a_b_playback_percentage_override`).
 */
interface ISettingsRepository {
    /** The last settings stored, or the defaults when there are none. */
    val serverSettings: ServerSettings

    /** Stores [settings] as the last ones the server gave. */
    fun saveServerSettings(settings: ServerSettings)

    /** The local override stored under [key], or null. */
    fun getRegistryValue(key: String): String?

    companion object {
        fun getInstance(context: Context): ISettingsRepository =
            SettingsRepository(GlobalAppContext.getInstance(context).applicationContext)
    }
}

private class SettingsRepository(context: Context) : ISettingsRepository {
    private val settings: SharedPreferences = context.getSharedPreferences("briridor_settings", Context.MODE_PRIVATE)
    private val registry: SharedPreferences = context.getSharedPreferences("briridor_registry", Context.MODE_PRIVATE)

    override val serverSettings: ServerSettings
        get() {
            val defaults = ServerSettings()
            return ServerSettings(
                settings.getInt(PROCESSING_MODE, defaults.getPlayAssureProcessingMode()),
                settings.getInt(LOOK_AHEAD_MAX_SEGMENTS, defaults.getLookAheadMaxSegmentCount()),
                settings.getInt(LOOK_AHEAD_BACKUP_LEVEL, defaults.getLookAheadBackupLevel()),
                settings.getInt(PLAYER_BACKUP_LEVEL, defaults.getPlayerBackupLevel()),
                settings.getString(AB_PLAYBACK_PERCENTAGE, null)?.toDoubleOrNull() ?: defaults.aBPlaybackPercentage,
                settings.getInt(AUTHENTICATION_STATUS, defaults.authenticationStatus)
            )
        }

    override fun saveServerSettings(settings: ServerSettings) {
        this.settings.edit()
            .putInt(PROCESSING_MODE, settings.getPlayAssureProcessingMode())
            .putInt(LOOK_AHEAD_MAX_SEGMENTS, settings.getLookAheadMaxSegmentCount())
            .putInt(LOOK_AHEAD_BACKUP_LEVEL, settings.getLookAheadBackupLevel())
            .putInt(PLAYER_BACKUP_LEVEL, settings.getPlayerBackupLevel())
            .putString(AB_PLAYBACK_PERCENTAGE, settings.aBPlaybackPercentage.toString())
            .putInt(AUTHENTICATION_STATUS, settings.authenticationStatus)
            .commit()
    }

    override fun getRegistryValue(key: String): String? = registry.getString(key, null)

    companion object {
        const val PROCESSING_MODE = "processing_mode"
        const val LOOK_AHEAD_MAX_SEGMENTS = "look_ahead_max_segment_count"
        const val LOOK_AHEAD_BACKUP_LEVEL = "look_ahead_backup_level"
        const val PLAYER_BACKUP_LEVEL = "player_backup_level"
        const val AB_PLAYBACK_PERCENTAGE = "a_b_playback_percentage"
        const val AUTHENTICATION_STATUS = "authentication_status"
    }
}
