/*
 * Checks that GalleryItem.fromJson picks the image source from the url and that each source yields
 * the right request data. The cache prefix followed by a file path gives a LocalFile holding the
 * decrypted bytes, a base64 data url gives Byte64 and its decoded bytes, and any other url passes
 * through as a string. Each item must equal itself after a Parcel round trip.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.os.Parcel
import app.offline.OfflineResourceCache
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import crypto.Encryptor
import files.DefaultFileCreator
import java.io.File
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import result.Outcome

@RunWith(RobolectricTestRunner::class)
class GalleryItemTest {
    @Test
    fun itemsComeFromTheCacheDataOrNetworkAndSurviveParcels() {
        // Installs the in-memory AndroidKeyStore provider before any encryption runs.
        AndroidKeyStoreProvider.install()
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        val prefix = "https://localhost/_capacitor_file_"
        val cache = OfflineResourceCache(filesDir, DefaultFileCreator(), prefix)
        val png = byteArrayOf(9, 8, 7)
        // The cast throws if encryption returns anything other than Outcome.Success.
        val encrypted = (runBlocking { Encryptor.getInstance().encrypt(png) } as Outcome.Success).value
        val file = DefaultFileCreator().write(encrypted, File(filesDir, "offline_resources/k"), "x_encrypted.png")

        val cached = GalleryItem.fromJson(JSONObject().put("url", prefix + file.path).put("width", 3).put("title", "t"), cache)
        assertEquals(ImageSource.LocalFile(file.path, true), cached.source)
        assertArrayEquals(png, cached.source.toImageRequestData(cache) as ByteArray)

        val inline = GalleryItem.fromJson(JSONObject().put("url", "data:image/png;base64,AQID"), cache)
        assertEquals(ImageSource.Byte64("AQID"), inline.source)
        // AQID decodes as base64 to the bytes 1, 2 and 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), inline.source.toImageRequestData(cache) as ByteArray)

        val online = GalleryItem.fromJson(JSONObject().put("url", "https://example.com/a.GIF?x=1").put("height", 2), cache)
        // The upper-case .GIF extension still gives GIF_IMAGE even with a query string after it,
        // while the png data url gives IMAGE.
        assertEquals(GalleryItemType.GIF_IMAGE to GalleryItemType.IMAGE, online.type to inline.type)
        assertEquals("https://example.com/a.GIF?x=1", online.source.toImageRequestData(cache))

        listOf(cached, inline, online).forEach { item ->
            val parcel = Parcel.obtain()
            item.writeToParcel(parcel, 0)
            // Writing left the parcel positioned at its end, so it is rewound for createFromParcel
            // to read from the start.
            parcel.setDataPosition(0)
            assertEquals(item, GalleryItem.CREATOR.createFromParcel(parcel))
        }
    }
}
