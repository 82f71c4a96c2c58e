package com.briridor.playassure.proxy

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * Minimal extension to the FileInputStream class that simply allows an object of this class
 * to retain a literal reference to the filename its attached to.
 */
internal class PlayAssureFileInputStream : FileInputStream {

	var iFileName: String? = null

	@Throws(FileNotFoundException::class)
	constructor(file: File?) : super(file) {
		file?.let {
			iFileName = it.path
		}
	}
	/**
	 * A descriptor gives no path, so iFileName stays null and attachedFile() returns null.
	 */
	constructor(fd: FileDescriptor?) : super(fd) {}
	@Throws(FileNotFoundException::class)
	constructor(fileName: String?) : super(fileName) {
		iFileName = fileName
	}

	fun attachedFile(): String? {
		return iFileName
	}
}
