/*
 * Classifies a gallery item as a still image or a GIF, and parcels it by writing the enum
 * constant's name.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable

enum class GalleryItemType(private val label: String) : Parcelable {
    IMAGE("image"),
    GIF_IMAGE("gif");

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<GalleryItemType> {
            // Restores the constant from the name written by writeToParcel, so an unknown or
            // renamed constant name makes valueOf throw.
            override fun createFromParcel(source: Parcel): GalleryItemType = valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<GalleryItemType?> = arrayOfNulls(size)
        }
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }
}
