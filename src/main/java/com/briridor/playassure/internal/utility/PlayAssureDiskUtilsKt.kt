package com.briridor.playassure.internal.utility

import android.content.Context
import com.briridor.common.utility.DiskUtils
import java.io.File

/**
 *  Responsible for the intialisation of the PlayAssure parent directory where
 *  files are saved
 */
internal fun initPlayAssureDirectories(context: Context): DiskUtils.InitResult {
    // Any throwable from the lookup maps to FILE_SYSTEM_UNAVAILABLE; a null result maps to
    // ROOT_DIRECTORY_UNAVAILABLE instead.
    val externalStorageDir = try {
        context.getExternalFilesDir(null)
    } catch (t : Throwable) {
        return DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE
    }

    return if (externalStorageDir != null) {

        val dir = File(externalStorageDir.absolutePath + "/playassure")
        if (!dir.exists()) {
           if (!DiskUtils.mkdirs(dir))
               return DiskUtils.InitResult.ROOT_CREATION_FAILED
        }
        // The root path is recorded only once the directory exists or was just created.
        PlayAssureDiskUtils.playAssureRootDirectory = dir.absolutePath
        DiskUtils.InitResult.SUCCESS
    }  else {
        DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE
    }
}
