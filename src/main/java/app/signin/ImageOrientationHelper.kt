/*
 * Opens the image through the ContentResolver and reads its EXIF orientation tag with
 * ExifInterface. orientationToDegrees then maps that tag to the rotation the caller should apply.
 */
package app.signin

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

/** Reads a picked or taken photo's EXIF orientation and turns it into degrees. */
object ImageOrientationHelper {

    // An unreadable image or a missing tag counts as ORIENTATION_NORMAL.
    fun readOrientation(context: Context, resolver: ContentResolver, uri: Uri): Int {
        return try {
            // A null stream from the resolver falls through to the elvis default. use closes the
            // stream even when ExifInterface throws.
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * Only the three pure rotations map to a value. Normal, flips and transposes all give 0:
     * ORIENTATION_ROTATE_270 gives 270, while ORIENTATION_FLIP_HORIZONTAL gives 0.
     */
    fun orientationToDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
