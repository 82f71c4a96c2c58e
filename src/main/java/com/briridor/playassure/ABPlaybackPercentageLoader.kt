/*
 * Resolves the A/B playback percentage into a caller-supplied DoubleRef. A registry override is
 * used when it is present and parses; otherwise the value comes from the server settings.
 */
package com.briridor.playassure

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger
import kotlin.jvm.internal.Ref

// This function allows for overriding of A/B test playback percentage
internal fun loadABPlaybackPercentage(context: Context, playbackPercentage: Ref.DoubleRef) {
    val settings = ISettingsRepository.getInstance(context)
    val valOverride = settings.getRegistryValue("a_b_playback_percentage_override") ?: ""
    // An empty override or "-1" means no override. For example, "0.25" sets 0.25, while "abc"
    // fails to parse, is logged, and falls back to the server value.
    if (valOverride.isNotEmpty() && valOverride != "-1") {
        try {
            playbackPercentage.element = valOverride.toDouble()
        } catch (nfe: NumberFormatException) {
            Logger.d("Failed to parse A/B Playback Percentage ($valOverride): ${nfe.message}")
            playbackPercentage.element = ISettingsRepository.getInstance(context).serverSettings.aBPlaybackPercentage
        }
    } else {
        playbackPercentage.element = ISettingsRepository.getInstance(context).serverSettings.aBPlaybackPercentage
    }
}
