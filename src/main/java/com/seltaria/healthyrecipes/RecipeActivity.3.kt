package com.seltaria.healthyrecipes

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import databinding.FavoritesManager
import dbevents.ListenerError
import dbevents.ValueListener
import imagecache.CacheStrategy
import imagerequest.ImageOptions
import imagerequest.ImageRequestListener
import imagesources.ImageDataSource
import imagetargets.ImageTarget
import indexing.AppIndexer
import indexing.IndexEntry
import app.signin.Recipe
import org.json.JSONObject
import sharelinks.LinkService
import sharelinks.ShareLink
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {

    private lateinit var database: DatabaseReference

    private var favoritesRef: DatabaseReference? = null

    private var databaseReference: DatabaseReference? = null

    private lateinit var auth: FirebaseAuth

    private lateinit var recipe: ArrayList<Recipe>

    private lateinit var adapter: RecyclerView.Adapter<*>

    private lateinit var ingredientsObject: JSONObject

    private var maxAdView: MaxAdView? = null

    private var interstitialThreshold: Long = 0

    private lateinit var appContext: Context

    private var prefs: SharedPreferences? = null

    private var isHidden = false
    private var menuItem: MenuItem? = null

    private lateinit var binding: FavoritesManager
    private var isFavorite2 = false
    private var isInMyMade = false

    // When set, the next shop list update from the database is skipped once
    private var skipShopListUpdate = false
    private var shopListRef: DatabaseReference? = null

    private val permissionRequestCode: Int

    private var numRecipe: String? = null
    private var favoritesIds: String? = null

    private var recipeName: String? = null

    private val ingredientLines: ArrayList<String> = ArrayList()
    private val descriptionLines: ArrayList<String> = ArrayList()

    private var imageId: String? = null
    private var category: String? = null

    private var favoriteList: ArrayList<String>? = null
    private var kolFeeds: ArrayList<String>? = null
    private var tipText: String? = null

    private var tipIndex = 0

    private var hideIndex = 0

    /**
     * Analytics is logged only after startActivity returns, so a device without a calendar app
     * logs nothing.
     */
    private fun addRecipeToCalendar() {
        try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                type = "vnd.android.cursor.item/event"
                putExtra(
                    CalendarContract.Events.TITLE,
                    "${getText(R.string.calendarRecipeTitle)}" + " \"" + recipeName + " \""
                )
                putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    "${getText(R.string.calendarRecipeDescription)} \"$recipeName \""
                )
            }
            startActivity(intent)
            logAnalytics("add_recipe_to_calend", "recipe", "add_recipe_to_calend")
        } catch (e: ActivityNotFoundException) {
            Log.i("AddToCalend", e.message!!)
        }
    }

    private fun addIngredientsToCalendar() {
        try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                type = "vnd.android.cursor.item/event"
                putExtra(
                    CalendarContract.Events.TITLE,
                    "${getText(R.string.calendarIngredientsTitle)}" + " \"" + recipeName + " \""
                )
                putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    "${getText(R.string.calendarIngredientsDescription)} \"$recipeName \""
                )
            }
            startActivity(intent)
            logAnalytics("add_ingredients_to_calend", "recipe", "add_ingredients_to_calend")
        } catch (e: ActivityNotFoundException) {
            Log.i("AddToCalend", e.message!!)
        }
    }

    /**
     * When the permission is not yet granted, only the request is made and no event is added here.
     */
    private fun requestRecipeCalendarPermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addRecipeToCalendar()
        }
    }

    private fun requestIngredientsCalendarPermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addIngredientsToCalendar()
        }
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(binding.rootLayout, message, Snackbar.LENGTH_SHORT).show()
    }

    private fun loadIngredientsFromDatabase() {
        // This assigns the database reference that loadFavoritesFromDatabase also reads, so this
        // method must run first.
        database = FirebaseDatabase.getInstance().reference
        val currentUser = auth.currentUser
        // The local shop list is read before the listener is attached and read again when a stored
        // list replaces it.
        openKcal()


        // Nothing is synced for a signed-out user.
        if (currentUser != null) {
            databaseReference = database.child("IngredientsNew")
                .child(currentUser.B())
            databaseReference!!.keepSynced(true)
            databaseReference!!.b(object : ValueListener {
                override fun onCancelled(databaseError: ListenerError) {
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A set flag swallows exactly one update and is cleared, so the following
                    // update is handled normally.
                    if (!skipShopListUpdate) {
                        if (dataSnapshot.e() != null) {
                            val filename = dataSnapshot.e()!!.toString()
                            // A stored shop list replaces the local file, otherwise the local list is uploaded
                            if (filename.startsWith("{\"IngredientsNew\"")) {
                                try {
                                    // The file sits in the app's own data directory under the
                                    // package name.
                                    val path = "data/data/" + packageName + "/" + "shoplist.json"

                                    val myFile = File(path)
                                    // Any previous shoplist.json is removed before the stored text
                                    // is written in its place.
                                    myFile.delete()

                                    val fileOutputStream =
                                        FileOutputStream(path)
                                    val outputStreamWriter =
                                        OutputStreamWriter(fileOutputStream)
                                    outputStreamWriter.write(filename)
                                    outputStreamWriter.close()
                                } catch (e: Throwable) {
                                    // A failed write is only logged; the list is still reloaded
                                    // from whatever file is present.
                                    Log.i("getShopFile", e.message!!)

                                }
                                openKcal()
                                // The adapter is refreshed after the reload so the shown list
                                // matches the new file.
                                adapter.notifyDataSetChanged()

                            } else {
                                // Nothing is written back while shopListRef is still null.
                                if (shopListRef != null)
                                    shopListRef!!.l(ingredientsObject.toString())
                            }
                        } else {
                            if (shopListRef != null)
                                shopListRef!!.l(ingredientsObject.toString())
                        }
                    } else {
                        skipShopListUpdate = false
                    }
                }
            })
        }

    }

    private fun loadFavoritesFromDatabase() {
        val currentUser = auth.currentUser
        if (currentUser != null) {
            favoritesRef = database.child("Favorites")
                .child(currentUser.B())

            favoritesRef!!.keepSynced(true)

            favoritesRef!!.b(object : ValueListener {
                override fun onCancelled(databaseError: ListenerError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {


                    if (dataSnapshot.e() != null) {

                        favoritesIds = dataSnapshot.e()!!.toString()
                        // The flag is reset before each scan so that removing the recipe from
                        // favorites clears it.
                        isFavorite2 = false
                        // The favorites are stored as consecutive six-character recipe numbers
                        if (favoritesIds != null) {
                            // Integer division drops a trailing partial id; "000123000456" yields
                            // "000123" and "000456", and a seven-character value yields one id.
                            for (i in 0 until favoritesIds!!.length / 6) {
                                val str = favoritesIds!!.substring(i * 6, i * 6 + 6)
                                // A recipe number that is not exactly six characters never
                                // matches.
                                if (str == numRecipe) {
                                    isFavorite2 = true
                                }
                            }
                        }

                    }
                }
            })
        }
    }

    // True while the stored reward time is less than a day old
    private fun isRewardValid(): Boolean {
        val timeinmillis = System.currentTimeMillis()
        val defaultValue = false
        val sharedPreferences = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var cachedString = ""
        // With no stored value the empty string makes the result false.
        if (sharedPreferences.contains("numbers")) {
            cachedString = sharedPreferences.getString("numbers", "")!!
        }
        return if (cachedString.isNotEmpty() && cachedString.length > 1) {

            (((timeinmillis - cachedString.toLong() < TimeUnit.DAYS.toMillis(1))
                    || defaultValue))
        } else defaultValue
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when some view holds focus in a window.
        if (currentFocus?.windowToken != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    // Builds a short link to the recipe and shares it together with the recipe text
    private fun shareRecipe() {
        val appLinkUrl = Uri.parse(getString(R.string.siteUrl) + "recipe" + padToSix(imageId) + ".html")

        val link = getString(R.string.domen_deeplink)

        // The preview text holds at most the first three ingredient lines joined by newlines, e.g.
        // five lines give "a\nb\nc"; with two lines a trailing newline remains.
        val k = ingredientLines.size
        var kolAll = ""
        run {
            for (i6 in 0 until k) {
                kolAll += ingredientLines[i6]
                if (i6 == 2) break
                kolAll += "\n"
            }
        }
        val imagePath =
            Uri.parse(
                "" + getText(R.string.imagesHost) + getText(R.string.jpgImagesPath) +
                        "images/img" + padToSix(imageId) + ".jpg"
            )

        val dynamicLink =
            LinkService.getInstance().createLink()
                .setLink(appLinkUrl)
                .setDomainPrefix(link)
                .setAndroidParameters(
                    ShareLink.AndroidParameters.Builder(packageName)
                        .setMinimumVersion(Integer.parseInt(getString(R.string.version_for_share_link)))
                        .build()
                ).setSocialTags(
                    ShareLink.SocialTags.Builder().setTitle(recipeName)
                        .setDescription(kolAll)
                        .setImageUrl(imagePath)
                        .build()
                )
                .buildLink()

        val dynamicLinkUri = dynamicLink.getUri()

        val shortLinkTask = LinkService.getInstance().createLink().setLongLink(dynamicLinkUri).buildShortLink()
        // Nothing is shared when the short link cannot be built, since the text is assembled only
        // on success.
        shortLinkTask.addOnSuccessListener { result ->
            val allText = recipe[0].categoryD +
                    "\n\n" + getString(R.string.shareImpressionTitle) +
                    "\n\n" + recipe[0].impression +
                    "\n\n" + getString(R.string.shareWomenGoalTitle) +
                    "\n\n" + recipe[0].womenGoal +
                    "\n\n" + result.getShortLink()
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"

            shareIntent.putExtra(Intent.EXTRA_TEXT, allText)
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getText(R.string.shareChooserTitle)
                )
            )

            logAnalytics("share_dynamic_link", "share", "share_dynamic_link")
        }


    }

    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics

        val outMetrics = displayMetrics

        val widthPixels = outMetrics.widthPixels.toFloat()

        val density = outMetrics.density

        // The width is in dp, e.g. 1080 px at density 2.625 gives 411.
        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

    }

    private fun loadImageWithGlide(imageId: String?, imageView: ImageView) {
        val imageId1 = padToSix(imageId)

        val oh =
            "" + getText(R.string.imagesHost) + getText(R.string.webpImagesPath) + "images/img" + imageId1 + ".webp"

        // Same image name as the full-size path, taken from the imagesSmall folder.
        val oh1 =
            "" + getText(R.string.imagesHost) + getText(R.string.webpImagesPath) + "imagesSmall/img" + imageId1 + ".webp"


        // Loading is skipped when the activity context is no longer usable for Glide.
        if (isContextAlive(this)) {

            Glide.with(this)
                .load(oh)

                .L0(
                    Glide.with(appContext).load(oh1)
                )
                .apply(
                    ImageOptions().placeholder(
                        ContextCompat.getDrawable(
                            appContext,
                            R.drawable.placeholder
                        )
                    )
                        .centerCrop()
                        .diskCacheStrategy(
                            CacheStrategy.ALL
                        ).override(512, 512)
                )

                .B0(object : ImageRequestListener<Drawable> {

                    // When the image cannot be loaded from the link, it is fetched from storage
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: ImageTarget<Drawable>?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // The storage path reuses the padded image name, so the fallback fetches
                        // the same full-size webp.
                        FirebaseStorage.getInstance().reference.child(getString(R.string.storageImagesFolder))
                            .child(
                                "images/img" + imageId1 + ".webp"
                            )
                            .d()
                            .addOnSuccessListener { uri ->
                                Glide.with(this@RecipeActivity).load(uri).into(imageView)
                            }.addOnFailureListener { }


                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: ImageTarget<Drawable>?,
                        dataSource: ImageDataSource?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        return false
                    }
                })
                .into(imageView)
        }
    }


    private fun indexRecipe() {
        val recipeDescription = StringBuilder()

        // The leading newline separates the ingredients from the description in the final text.
        recipeDescription.append("\n")
        val k = descriptionLines.size
        for (i in 0 until k) {
            recipeDescription.append(descriptionLines[i]).append(", ")
        }

        val recipeIngredients = StringBuilder()

        val p = ingredientLines.size
        for (i in 0 until p) {
            recipeIngredients.append(ingredientLines[i]).append(", ")
        }


        val imageUrl = Uri.parse(
            "" + getText(R.string.imagesHost) + getText(R.string.jpgImagesPath) + "images/img" + imageId + ".jpg"
        )

        val appUrl = Uri.parse(getString(R.string.siteUrl) + "recipe" + padToSix(imageId))

        // With ingredients egg and milk and description mix, the indexed description is "egg,
        // milk, \nmix, ".
        val recipeIndex = IndexEntry.Builder()
            .setName(recipeName)
            .setDescription(recipeIngredients.toString() + recipeDescription.toString())
            .setImage(imageUrl.toString())
            .setUrl(appUrl.toString())
            .build()
        AppIndexer.getInstance(this).update(recipeIndex)
    }

    companion object {
        /**
         * Being in the companion object, this view is shared by every instance of the activity and
         * outlives any one of them.
         */
        private var adView: AdView? = null

        fun getAdView(): AdView? {
            return adView
        }

        fun setAdView(view: AdView?) {
            adView = view
        }

        private fun onShareClicked(activity: RecipeActivity, view: View){
            activity.shareRecipe()
        }

        /**
         * Each call flips isHidden and shows the icon and message for the new state.
         */
        private fun onHideMenuClicked(activity: RecipeActivity, item: MenuItem): Boolean {

            if (activity.isHidden) {
                activity.isHidden = false
                val drawable =
                    ResourcesCompat.getDrawable(activity.resources, R.drawable.recipe_shown, null)
                val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }
                DrawableCompat.setTint(
                    wrappedDrawable!!,
                    ContextCompat.getColor(activity, R.color.menuIconTint)
                )
                // menuItem must be set before the hide item can be clicked.
                activity.menuItem!!.icon = wrappedDrawable
                activity.showSnackbar(
                    activity.getString(
                        R.string.showRecipe
                    )
                )
            } else {
                activity.isHidden = true
                val drawable =
                    ResourcesCompat.getDrawable(activity.resources, R.drawable.recipe_hidden, null)
                val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }
                DrawableCompat.setTint(
                    wrappedDrawable!!,
                    ContextCompat.getColor(activity, R.color.menuIconTint)
                )
                activity.menuItem!!.icon = wrappedDrawable
                activity.showSnackbar(
                    activity.getString(
                        R.string.hiddenRecipe
                    )
                )
            }
            // The hide list is saved after either branch, so showing and hiding are both
            // persisted.
            activity.saveHideList()
            // Returning false leaves the click unconsumed by this handler.
            return false
        }

    }
}
