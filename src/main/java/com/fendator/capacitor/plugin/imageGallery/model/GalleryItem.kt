/*
 * Builds gallery entries from JSON image descriptions and carries them across Android Parcels.
 * fromJson picks the image source by checking the offline cache first, then data URLs, and
 * otherwise falls back to a remote URL. It tags GIFs by file extension. writeToParcel and CREATOR
 * must handle the fields in the same order: source, width, height, type, title.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable
import app.offline.OfflineCache
import app.offline.ResourceUrlScraper
import org.json.JSONObject

data class GalleryItem(
    val source: ImageSource,
    private val width: Int,
    private val height: Int,
    val type: GalleryItemType,
    val title: String
): Parcelable {

    companion object{

        fun fromJson(imageObject:JSONObject,offlineCache:OfflineCache):GalleryItem{
            val url = imageObject.optString("url")
            // The cache check runs first, so a cached URL becomes a local file even if it is a
            // data URL. For an uncached "DATA:image/png;base64,AAA", the lowercase check matches
            // and the payload kept is "AAA". If the string has no comma, indexOf gives -1 and the
            // substring starts at 0, so the whole URL is kept.
            val source: ImageSource = if(offlineCache.isCached(url)){
                val file = offlineCache.getPath(url)
                val isEncrypted = offlineCache.isEncrypted(url)
                ImageSource.LocalFile(file, isEncrypted)
            }else{
                // inline data URLs carry their payload after the first comma
                if (url.lowercase().startsWith("data:")) ImageSource.Byte64(
                    data = url.substring(url.indexOf(',') + 1)
                ) else ImageSource.OnlineUrl(url)
            }

            val type = if(ResourceUrlScraper.UrlHelper.getFileExtension(url) == "gif") GalleryItemType.GIF_IMAGE else GalleryItemType.IMAGE
            // A missing width or height becomes 0 rather than failing.
            val width = imageObject.optInt("width", 0)
            val height = imageObject.optInt("height", 0)
            val title = imageObject.optString("title","")
            return GalleryItem(source, width,height,type,title)
        }
        @JvmField val CREATOR = object : Parcelable.Creator<GalleryItem> {
            // Reads the fields in the exact order writeToParcel wrote them, and the !! operators
            // throw if the source or title comes back null.
            override fun createFromParcel(src: Parcel) = GalleryItem(
                src.readParcelable(GalleryItem::class.java.classLoader)!!,
                src.readInt(),
                src.readInt(),
                GalleryItemType.CREATOR.createFromParcel(src),
                src.readString()!!
            )

            override fun newArray(size: Int): Array<GalleryItem?> = arrayOfNulls(size)
        }
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // writeParcelable records the concrete class so the matching CREATOR is used on read.
            writeParcelable(source,flags)
            writeInt(width)
            writeInt(height)
            type.writeToParcel(this,flags)
            writeString(title)

        }
    }
}
