package com.briridor.common.utility

import java.io.File

object DiskUtils {
    /** Outcome of preparing a library's root directory on the device. */
    enum class InitResult {
        SUCCESS,
        FILE_SYSTEM_UNAVAILABLE,
        ROOT_DIRECTORY_UNAVAILABLE,
        ROOT_CREATION_FAILED
    }

    /**
     * Creates [dir] and any missing parents. True when the directory exists afterwards, also when
     * it existed before.
     */
    fun mkdirs(dir: File): Boolean {
        return try {
            dir.mkdirs() || dir.isDirectory
        } catch (e: SecurityException) {
            Logger.e("Unable to create directory ${dir.absolutePath}: ${e.message}")
            false
        }
    }
}
