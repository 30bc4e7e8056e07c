/*
 * Builds image URLs from string resources and hands them to Glide. Glide either shows the image in
 * an ImageView, with a placeholder while it loads, or preloads it into its cache ahead of display.
 * Full-size and small variants differ only in the folder name.
 */
package app.signin

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.seltaria.healthyrecipes.R

/** Recipe images by number: full size under images/, thumbnails under imagesSmall/. */
class RecipeImageLoader {
    /**
     * The URL is host, then path, then folder, then "img" plus the number left-padded with zeros
     * to six digits. Number "42" in imagesSmall ends in imagesSmall/img000042.webp. Numbers longer
     * than six digits are left as they are.
     */
    private fun url(context: Context, folder: String, number: String): String =
        context.getString(R.string.imagesHost) + context.getString(R.string.webpImagesPath) +
                folder + "/img" + number.padStart(6, '0') + ".webp"

    fun loadMainImage(number: String, imageView: ImageView, context: Context) {
        Glide.with(context).load(url(context, "images", number)).placeholder(R.drawable.placeholder).into(imageView)
    }

    fun loadImage(number: String, imageView: ImageView, context: Context) {
        Glide.with(context).load(url(context, "imagesSmall", number)).placeholder(R.drawable.placeholder).into(imageView)
    }

    fun preloadMainImage(number: String, context: Context) {
        // preload only fetches and caches; a later load of the same URL can then be served from
        // Glide's cache.
        Glide.with(context).load(url(context, "images", number)).preload()
    }

    fun preloadImage(number: String, context: Context) {
        Glide.with(context).load(url(context, "imagesSmall", number)).preload()
    }

    fun load(number: String, imageView: ImageView, context: Context, sizePx: Int) {
        // Like loadImage, but override makes Glide decode to a sizePx by sizePx target whatever
        // the view's size.
        Glide.with(context).load(url(context, "imagesSmall", number)).override(sizePx).placeholder(R.drawable.placeholder).into(imageView)
    }
}
