/*
 * Models the three places an image can come from: a remote URL, a cached local file that may be
 * encrypted, and an inline base64 payload. toImageRequestData turns each kind into the data an
 * image request needs, reading encrypted files through the offline cache. Each variant parcels its
 * own fields and has its own CREATOR, which GalleryItem depends on when it writes the source with
 * writeParcelable.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import files.DefaultFileCreator
import files.FileCreator
import android.os.Parcel
import android.os.Parcelable
import app.offline.OfflineCache
import java.util.Base64

sealed interface ImageSource : Parcelable {
    /**
     * Returns a String for OnlineUrl, a ByteArray for an encrypted LocalFile (null when it can't be
     * read) or a Byte64, and otherwise whatever fileCreator builds from the path. Callers must handle each of these
     * runtime types.
     */
    fun toImageRequestData(offlineCache: OfflineCache, fileCreator: FileCreator = DefaultFileCreator()): Any? {
        // The when is exhaustive over the sealed variants, so adding a new variant forces a new
        // branch here.
        return when (this) {
            is OnlineUrl -> url
            is LocalFile -> if(isEncrypted) offlineCache.readDecryptedBytes(path) else fileCreator.fromPath(path)
            is Byte64 -> {
                // The basic decoder throws IllegalArgumentException when data is not valid base64.
                Base64.getDecoder().decode(this.data)
            }
        }
    }

    data class OnlineUrl(val url: String) : ImageSource {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }
        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<OnlineUrl> {
                override fun createFromParcel(src: Parcel) = OnlineUrl(src.readString()!!)

                override fun newArray(size: Int): Array<OnlineUrl?> = arrayOfNulls(size)
            }
        }
    }

    data class LocalFile(val path: String, val isEncrypted: Boolean) : ImageSource {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(path)
            // The flag is stored as 1 or 0 and read back as true for any nonzero int.
            dest.writeInt(if(isEncrypted) 1 else 0)
        }

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<LocalFile> {
                override fun createFromParcel(src: Parcel) = LocalFile(src.readString()!!, src.readInt() != 0)

                override fun newArray(size: Int): Array<LocalFile?> = arrayOfNulls(size)
            }
        }
    }

    data class Byte64(val data: String) : ImageSource{
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(data)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Byte64> {
                    override fun createFromParcel(src: Parcel) = Byte64(src.readString()!!)
                    override fun newArray(size: Int): Array<Byte64?> = arrayOfNulls(size)
                }
            }
    }
}
