package com.briridor.playassure.internal.utility

import android.content.Context
import android.os.StatFs
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger.Forest.e
import com.briridor.common.utility.Logger.Forest.v
import java.io.File
import java.io.FileInputStream
import java.io.FilenameFilter
import java.io.IOException
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.appendingSink
import okio.buffer
import okio.sink
import okio.source

internal class PlayAssureDiskUtils {
    companion object {
        const val PLAYASSURE_ROOT = "playassure"
        /**
         * The path helpers resolve relative paths against this directory, and a path already
         * starting with it is used unchanged.
         */
        var playAssureRootDirectory: String? = null
        private var lastAvailableDiskSpaceQuery: Long = -1
        const val availableDiskSpaceQueryInterval = 5000 // 5 seconds delay on checking
        private var cachedAvailableDiskSpace: Long = -1

        /**
         * Helper to check if a file exists.
         * @param path The relative or absolute path to the file.
         * @return true if file exists, false otherwise
         */
        fun fileExists(path: String): Boolean {
            if (playAssureRootDirectory == null) {
                // Getting a null root dir means we can't check for a file path
                return false
            }
            // This is a plain string prefix test: a path beginning with the root text is used as
            // is, and anything else is placed under the root.
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            return try {
                file.exists()
            } catch (ex: IOException) {
                // Something went wrong checking whether the file exists
                false
            }
        }

        /**
         * Returns a buffered sink for writing to a file.
         *
         * If the PlayAssure root directory is null, writing jobs will be redirected to a new Buffer.
         *
         * @param path The relative or absolute path to the file.
         * @return A BufferedSink if one can be acquired, or a new Buffer if the root directory is null.
         */
        fun getSinkForFile(path: String): BufferedSink {
            // With no root, writes go to an in-memory Buffer and are never persisted.
            if (playAssureRootDirectory == null) {
                return Buffer()
            }
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            val dir = file.parentFile!!
            DiskUtils.mkdirs(dir)
            val sink: BufferedSink
            // An existing file is appended to, never truncated, so repeated calls accumulate data.
            // Open failures are logged and rethrown, and the caller closes the sink.
            if (!file.exists()) {

                try {
                    sink = file.sink().buffer()
                } catch (ex: IOException) {
                    e("Failed to open file to save cache: " + ex.message + " for filepath " + filePath)
                    throw ex
                }
            } else {
                try {
                    sink = file.appendingSink().buffer()
                } catch (ex: IOException) {
                    e("Failed to open file to save cache: " + ex.message + " for filepath " + filePath)
                    throw ex
                }
            }
            return sink
        }

        fun getSourceForFile(path: String): BufferedSource {
            // A missing root, a missing file or an open failure never throws. Each yields an empty
            // Buffer, which reads the same as an empty file.
            if (playAssureRootDirectory == null) {
                // Gracefully handle checking a file when the root directory is null.
                e("PlayAssure root directory does not exist. Returning empty BufferedSource.")
                return Buffer()
            }
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            val source: BufferedSource
            if (file.exists()) {
                source = try {
                    FileInputStream(file).source().buffer()
                } catch (ex: IOException) {
                    e("Exception raised getting BufferedSource for file " + filePath + ", " + ex.message + ". Returning empty BufferedSource.")
                    Buffer()
                }
            } else {
                source = Buffer()
                e("File $filePath does not exist. Returning empty BufferedSource.")
            }
            return source
        }

        fun deleteFile(path: String): Boolean {
            // Unlike the helpers above, this requires the root to be set. A null root throws
            // NullPointerException.
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            return try {
                file.exists() && file.delete()
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * Returns the size of the file in bytes, or 0L if the file queried for does not exist.
         *
         * @param path Relative or absolute path to the file.
         * @return the size in bytes of the file.
         */
        fun fileSize(path: String): Long {
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            return try {
                if (file.exists()) file.length() else 0L
            } catch (ex: Exception) {
                0L
            }
        }

        fun removeDirectory(path: String): Boolean {
            val filePath = if (path.startsWith(playAssureRootDirectory!!)) path else "$playAssureRootDirectory/$path"
            val file = File(filePath)
            // Only directories are removed. A regular file at the path is left in place and false
            // is returned.
            return file.exists() && file.isDirectory() && file.deleteRecursively()
        }

        fun cleanupOldCacheFiles(currentCacheInstanceId: String) {
            val dir = File(playAssureRootDirectory ?: return)
            // Listed names are relative, so removeDirectory resolves them under the root. Only the
            // current instance's entry is kept.
            val otherInstancesFilter = FilenameFilter { file, filename -> filename != null && filename != currentCacheInstanceId }
            val files = dir.list(otherInstancesFilter)
            files?.forEach {
                removeDirectory(it)
            }
        }

        fun cleanupCurrentCacheFiles(currentCacheInstanceId: String) {
            playAssureRootDirectory ?: return
            if (!removeDirectory(currentCacheInstanceId)) {
                v("Error removing cache files from $playAssureRootDirectory/$currentCacheInstanceId")
            }
        }

        fun setupCache(cacheInstanceId: String) {
            // Other instance directories are removed first, and the current one keeps its existing
            // contents.
            cleanupOldCacheFiles(cacheInstanceId)
            val cachePath = File(playAssureRootDirectory + "/" + cacheInstanceId)
            DiskUtils.mkdirs(cachePath)
        }

        fun availableDiskSpace(useCachedValue: Boolean = true): Long {
            if (useCachedValue) {
                // -1 means no query has been made yet, so the first call always reads StatFs.
                if (lastAvailableDiskSpaceQuery == -1L) {
                    // No cache query done, return "live" results
                    return availableDiskSpace(false)
                } else {
                    val elapsedTimeSinceLastQuery = System.currentTimeMillis() - lastAvailableDiskSpaceQuery
                    // Values up to 5000 ms old are served from the cache.
                    if (elapsedTimeSinceLastQuery > availableDiskSpaceQueryInterval) {
                        // Last cache check is too old, update with "live" results
                        return availableDiskSpace(false)
                    }
                }
            } else {
                val stat = StatFs(playAssureRootDirectory)

                // Update access times
                lastAvailableDiskSpaceQuery = System.currentTimeMillis()
                // Free bytes are available blocks times block size, e.g. 1000 × 4096 = 4,096,000.
                cachedAvailableDiskSpace = stat.availableBlocksLong * stat.blockSizeLong
            }
            return cachedAvailableDiskSpace
        }

        fun availableDiskSpaceLogFormat(useCachedValue: Boolean = true): String {
            // Divides by 1048576 (2^20) and truncates, so 5,000,000 bytes logs "4 Mb.".
            return "${availableDiskSpace(useCachedValue).div(1048576.0).toLong()} Mb."
        }

        fun diskSpaceAvailable(additionalBytes: Long, remainingBytes: Long): Boolean {
            // Uses the cached figure, which may be up to 5 s old. E.g. 100 MB free, 30 MB
            // additional and 60 MB remaining gives true.
            return availableDiskSpace() - additionalBytes >= remainingBytes
        }

    }
}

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

        val dir = File(externalStorageDir.absolutePath + "/" + PlayAssureDiskUtils.PLAYASSURE_ROOT)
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
