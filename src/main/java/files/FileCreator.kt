package files

import java.io.File

interface FileCreator {
    fun child(parent: File, name: String): File

    fun fromPath(path: String): File

    /**
     * Writes the bytes to the named file in the folder, making the folder first, and returns it.
     */
    fun write(bytes: ByteArray, folder: File, name: String): File
}

class DefaultFileCreator : FileCreator {
    override fun child(parent: File, name: String) = File(parent, name)

    override fun fromPath(path: String) = File(path)

    override fun write(bytes: ByteArray, folder: File, name: String): File {
        folder.mkdirs()
        return child(folder, name).apply { writeBytes(bytes) }
    }
}
