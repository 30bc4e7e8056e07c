/*
 * Shows one recipe as a single RecyclerView list. Row 0 is the title card with nutrition, reviews,
 * tip, author and category. Then come one row per ingredient line with a shop-list check mark, a
 * row that checks or clears every ingredient, and a footer with directions and four suggested
 * recipes. onCreate, or loadRecipe when switching in place, fills shared state in a fixed order:
 * imageId, local preferences and JSON files, the adapter, then Firebase listeners whose callbacks
 * refresh single rows. Favourites and made lists are strings of six-character padded ids. The shop
 * list, hides and tips are JSON arrays of one-key objects keyed by imageId, and each save rewrites
 * the whole file. Ads load only when isPremiumUser is false.
 */
package com.seltaria.healthyrecipes

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.hedgehog.ratingbar.RatingBar
import com.safedk.android.utils.Logger

import app.signin.HidesLoader
import app.signin.Recipe
import app.signin.RecipeLoader
import core.TipsFileReader
import data.Ingredients
import com.seltaria.healthyrecipes.databinding.ActivityRecipeBinding
import com.seltaria.healthyrecipes.databinding.AddNoteBinding
import com.seltaria.healthyrecipes.databinding.DialogTipBinding
import com.seltaria.healthyrecipes.databinding.DirectionItemBinding
import com.seltaria.healthyrecipes.databinding.KcalBinding
import com.seltaria.healthyrecipes.databinding.MoreRecipesBinding
import com.seltaria.healthyrecipes.databinding.NoteBinding
import com.seltaria.healthyrecipes.databinding.ReviewItemBinding

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref
import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecipeActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before anything else touches views. Every helper that reaches a view
     * goes through it, so none of them may run earlier.
     */
    private lateinit var binding: ActivityRecipeBinding

    /**
     * Holds the activity itself. It is set in onCreate and again in loadIngredients, and Glide,
     * the dialog builder and the loaders use it as their Context.
     */
    private lateinit var appContext: Context
    /**
     * Non-null only after loadIngredientsFromDatabase has found a signed-in user. saveShoppingList
     * uploads only while it is set, so a signed-out session keeps the shop list on the device
     * alone.
     */
    private var shopListRef: DatabaseReference? = null
    /**
     * Points at Favorites/<uid> once loadFavoritesFromDatabase sees a signed-in user. Every
     * favourite toggle writes the complete id string here, not a delta.
     */
    private var favoritesRef: DatabaseReference? = null

    /**
     * Read from remote config in onCreate. loadBannerAd starts an interstitial load when the open
     * counter reaches it, and the AdMob failure callback compares against it again. A value of 0
     * makes every open qualify, because the counter is already 1 after the first increment.
     */
    private var interstitialThreshold: Long = 0
    /**
     * loadRecipe resets it to 0. It is only read back through getScrollPosition; nothing in this
     * class scrolls to it.
     */
    private var scrollPosition = 0

    /**
     * Created anew by each initFirebase call and attached to myRef. onDestroy and loadRecipe
     * remove it before myRef is reassigned, so only one reviews listener stays live at a time.
     */
    private lateinit var recipeListener: ValueEventListener
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * The RecipeAdapter built by setupRecycler. Callers only use it to notify row changes, and
     * loadRecipe replaces it with a new adapter for the new recipe.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>

    /**
     * Preferences file and key for favourites. The made list below uses the same key string in a
     * different file, so the two values never overwrite each other.
     */
    private val favoritesPrefsName = "myfavoritesnew"
    private val favoritesKey = "numbers"
    /**
     * Preferences file and key for recipes marked as made. toggleMade edits it through
     * sharedPreferences.
     */
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"
    /**
     * Consecutive six-character recipe ids with no separator, for example "000012000345" for
     * recipes 12 and 345. Scans walk length / 6 chunks, so trailing characters that do not fill a
     * chunk are ignored.
     */
    private var favoritesList: String? = ""
    /**
     * Same chunk format as favoritesList. It is only rewritten when toggleMade actually changes
     * it.
     */
    private var madeList: String? = ""
    /**
     * Name of the preferences file that isPremiumUser reads; shareText is the key inside that
     * file.
     */
    private val imageUrl = "premium"
    private val shareText = "numbers"
    /**
     * Sent with both calendar permission requests and checked in onRequestPermissionsResult. The
     * two flows share it, and calendarForIngredients tells them apart.
     */
    private val permissionRequestCode = 20
    /**
     * Average mark per suggestion slot. Index i lines up with kolFeeds[i] and moreRecipes[i], and
     * the footer prints it with no decimal when it is whole.
     */
    private var kolStars = ArrayList<Float>()
    /**
     * Element 0 is the recipe on screen. Every reader uses index 0, and loadRecipe clears the list
     * before adding one recipe, so it holds exactly one entry after a switch.
     */
    private lateinit var recipe: ArrayList<Recipe>
    /**
     * One map per review under the ratingKey, nameKey, bodyKey, uidKey and photoKey keys. The
     * reviews listener rebuilds it on every update, and row 0 derives the average and the shown
     * reviews from it.
     */
    private lateinit var reviewsList: ArrayList<HashMap<String, String>>
    /**
     * Review count per suggestion slot once settled. While fetchRecipeMarks is still redrawing a
     * slot, the same cell counts the retries instead.
     */
    private var kolFeeds = ArrayList<Int>()
    /**
     * Reassigned on every isPremiumUser call; it only holds the handle for that check.
     */
    private var favoritePreferences: SharedPreferences? = null

    /**
     * Ingredient lines of the current recipe. Adapter rows 1 to size map to indexes 0 to size - 1,
     * and checkedStates uses those same indexes. The adapter keeps this exact list object, so
     * clearing or refilling it changes the rows.
     */
    private val ingredientLines = ArrayList<String>()
    /**
     * Direction lines. The footer shows one step per line after cutting each line at its first ".
     * ".
     */
    private val descriptionLines = ArrayList<String>()
    /**
     * Four positions in ArrayStore.recipes shown as suggestions. Clicks call loadRecipe with the
     * recipe's own index, not with this position.
     */
    private lateinit var moreRecipes: ArrayList<Int>
    private var recipeName: String? = ""
    /**
     * Keys of each review map. Row 0 reads the literals "RATING", "BODY", "NAME" and "IMAGE"
     * directly, so these values must stay equal to those literals.
     */
    private var ratingKey: String = "RATING"
    private var photoKey: String = "IMAGE"
    private lateinit var imageId: String
    private var bodyKey: String = "BODY"
    private var uidKey: String = "UID"
    private var nameKey: String = "NAME"
    /**
     * The "IngredientsNew" array of the shop-list document, holding one single-key object per
     * recipe. saveShoppingList edits it in place at shopListIndex.
     */
    private var ingredients: JSONArray = JSONArray()
    /**
     * The whole shop-list document. It is written to shoplist.json and uploaded as one string, and
     * loadIngredientsFromDatabase sends it as-is when the server copy is missing.
     */
    private lateinit var ingredientsObject: JSONObject


    /**
     * Position of this recipe's entry in ingredients, or -1 when there is none. saveShoppingList
     * replaces the entry there, appends a new one, or moves the index past the end after removing
     * it.
     */
    private var shopListIndex: Int = -1
    /**
     * Maps each ingredient index to whether it is in the shop list. loadIngredients fills every
     * index from 0, and the readers use !!, so a missing index throws.
     */
    private var checkedStates = HashMap<Int, Boolean>()

    /**
     * The user's note for this recipe. When it is empty, row 0 shows the add-note view instead of
     * the note text.
     */
    private var tipText: String = ""

    /**
     * The "tips" array loaded from the tips file. saveTipsList rewrites the whole array, so
     * entries for other recipes survive only because they were loaded here first.
     */
    private var tipsJson: JSONArray = JSONArray()
    private lateinit var prefs: SharedPreferences
    /**
     * Index of this recipe's entry in tipsJson, or -1. loadRecipe resets it so a stale index from
     * the previous recipe is not overwritten.
     */
    private var tipIndex: Int = -1


    /**
     * This recipe's saved shop-list entries, each an object {"k": line} where k is the line's
     * position in the saved list.
     */
    private var savedLines: JSONArray = JSONArray()
    /**
     * The "hides" array from the hides file, rewritten whole by saveHideList.
     */
    private var hidesJson: JSONArray = JSONArray()

    /**
     * True when imageId is one of the chunks of madeList. Row 0 binds it to the made icon's
     * activated state.
     */
    private var isInMyMade = false

    private var isLoaded = false

    private var isFavorite = false

    /**
     * Drives the heart's starting frame and colour on row 0, and decides whether toggleFavorite
     * adds or removes.
     */
    private var isInFavorites = false

    /**
     * Position of this recipe in hidesJson, or -1. updateHideIcon sets it, and saveHideList
     * appends and records it when it is still -1.
     */
    private var hideIndex = -1


    /**
     * Set by updateHideIcon when the hides file lists imageId, and flipped by the toolbar item.
     * onBackPressed returns it as the "isHide" extra.
     */
    private var isHidden = false




    /**
     * A null currentUser means signed out. In that case reviews lead to registration, and the shop
     * list and favourites stay local.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Handle to the made preferences file. It is opened in loadPreferences, so toggleMade must not
     * run before that.
     */
    private lateinit var sharedPreferences: SharedPreferences




    /**
     * Average rating computed while binding row 0. openWriteReview passes it, with reviewKol, to
     * the review screen.
     */
    private var mark:Float = 0f

    /**
     * Number of reviews counted at the last bind of row 0.
     */
    private var reviewKol: Int = 0






    /**
     * The toolbar's hide item. setupToolbar looks it up, and updateHideIcon and onHideMenuClicked
     * swap its icon.
     */
    private var menuItem: MenuItem? = null
    /**
     * Database root reference set in initFirebase. fetchRecipeMarks and the author photo lookup
     * read it, so initFirebase must run before either.
     */
    private lateinit var mDatabase: DatabaseReference
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var preferences: SharedPreferences
    private var counter = 0
    private var ratingValue = 0f
    private var isOpened = false
    private var isChecked = false
    /**
     * Reviews node user-posts/<imageId> under the configured root. keepSynced keeps a local copy
     * current.
     */
    private lateinit var myRef: DatabaseReference
    /**
     * Root reference set in loadIngredientsFromDatabase. loadFavoritesFromDatabase uses it, which
     * works because onCreate runs that load before onStart calls for favourites.
     */
    private lateinit var database: DatabaseReference
    // When set, the next shop list update from the database is skipped once
    private var skipShopListUpdate = false
    /**
     * Set once saveShoppingList has sent the document to the server.
     */
    private var shopListChanged = false
    /**
     * Remote config flag. In suggestion cards it chooses between the full ingredient list joined
     * by ", " and the ingredient and step counts.
     */
    private var isShowIngredients = false
    private val extraItems = ArrayList<Any>()
    private var categoryList: ArrayList<Any> = arrayListOf()
    private var timestamp: Long = 0
    private var favoriteIndex = 0
    private var categoryIndex = 0
 private var time: Long = 0
 private var categoryName: String? = null
 private var authorId: String? = null
 private var authorName: String? = null
 private var authorPhoto: String? = null
 private var userId: String? = null
 private var language: String? = null
    /**
     * Counts suggestion slots whose marks have settled. The footer is refreshed when it reaches
     * exactly 4, and loadRecipe resets it.
     */
    private var marksLoaded = 0
    /**
     * Records which calendar insert the pending permission request is for, so onPermissionGranted
     * runs the matching one.
     */
    private var calendarForIngredients = false




    /**
     * Requires a connected network. A signed-in user goes to the review writer with the recipe id,
     * the title, and the count and average taken from the last bind of row 0. Anyone else goes to
     * registration with "fromActivity" set to "Recipe".
     */
    private fun openWriteReview() {
        // Check the network state
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager!!.activeNetworkInfo

        // Same test as isOnline, written inline.
        if (networkInfo != null && networkInfo.isConnected) {
            // Network is available
            val intent: Intent
            if(auth.currentUser != null)
            {
                intent = Intent(this, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe",imageId)
                intent.putExtra("titleRecipe", recipeName)
                intent.putExtra("kol", reviewKol)
                intent.putExtra("mark",mark)
                startActivityWithLog(this, intent)
            }
            else
            {
                intent = Intent(this, RegistrationActivity::class.java)
                intent.putExtra("fromActivity","Recipe")
                startActivityWithLog(this, intent)
            }

        } else {
            // Network is unavailable
            showSnackbar(getText(R.string.no_internet) as String)
        }
    }



    /**
     * Opens the full review list for imageId and the title, but only while connected. Otherwise a
     * no_internet snackbar is shown.
     */
    private fun openFeedbacks() {
        // Check the network state
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager!!.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected) {
            // Network is available
            val intent = Intent(this, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe",imageId)
            intent.putExtra("titleRecipe", recipeName)
            startActivityWithLog(this, intent)
        } else {
            // Network is unavailable
            showSnackbar(getText(R.string.no_internet) as String)
        }
    }





    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager!!.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Set when an AdMob interstitial finishes loading. onBackPressed shows it in preference to the
     * MAX one.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Created by loadMaxInterstitial after AdMob failed. onBackPressed shows it only if no AdMob
     * ad is held and it reports isReady.
     */
    private var maxInterstitialAd: MaxInterstitialAd? = null


    /**
     * The fallback banner added when the AdMob banner fails. onPause, onResume and onDestroy drive
     * its refresh and cleanup.
     */
    private var maxAdView: MaxAdView? = null

    // Each screen keeps its own AdMob banner, so one screen's load result never touches another's.
    private var adView: AdView? = null

    /**
     * Skipped entirely for premium users. First it counts screen opens in "openstointerstitial"
     * and may start an interstitial load, then it builds the AdMob banner. For example, with a
     * threshold of 3 and a stored count of 2, the count becomes 3 and a load starts. The counter
     * only returns to 0 when an AdMob interstitial loads.
     */
    private fun loadBannerAd() {
        if(!isPremiumUser())
        {


            var opensCount: Int = 0
            val preferences = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)

            if(preferences.contains("numbers"))
            {
                opensCount = preferences.getInt("numbers",0)
            }

            // The increment is saved before the comparison, so the count survives even when no ad
            // is requested.
            opensCount += 1


            val editor = preferences.edit()
            editor.putInt("numbers",opensCount)
            editor.apply()

            if(opensCount >=interstitialThreshold)
            {
                loadInterstitialAd()
            }




            // The banner is built in code and added to adContainer. The cast below needs
            // adContainer to be a ConstraintLayout, which the ConstraintSet clone in onAdLoaded
            // also requires.
            adView = AdView(this)
            binding.adContainer.addView(adView)

            val params = adView!!.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = R.id.adContainer
            params.endToEnd = R.id.adContainer
            params.bottomToBottom = R.id.adContainer
            // A generated id lets onAdLoaded connect the list's bottom to this view in the
            // ConstraintSet.
            adView!!.id = View.generateViewId()


            adView!!.adUnitId = getString(R.string.admob_banner_id)
            // Adaptive anchored size computed from the screen width in dp by getAdSize.
            adView!!.setAdSize(getAdSize())


            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)


            // On failure the AdMob view is destroyed and removed, and an AppLovin MAX banner takes
            // its place in the same container.
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)

                    // Destroy AdMob AdView
                    adView?.destroy()
                    binding.adContainer.removeView(adView)
                    adView = null

                    // Initialize MAX BannerAd
                    maxAdView = MaxAdView(getString(R.string.max_banner_id), appContext)
                    maxAdView!!.id = View.generateViewId()
                    // Height comes from a dimension resource, and the width fills the container.
                    val height = resources.getDimensionPixelSize(R.dimen.applovin_banner_height)
                    maxAdView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)

                    binding.adContainer.addView(maxAdView)

                    // addView converts FrameLayout params the container does not accept into its
                    // own type, keeping width and height. That conversion is why this cast to
                    // ConstraintLayout.LayoutParams holds.
                    val params = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                    params.startToStart = R.id.adContainer
                    params.endToEnd = R.id.adContainer
                    params.bottomToBottom = R.id.adContainer
                    maxAdView!!.id = View.generateViewId()

                    maxAdView!!.loadAd()
                    // BannerAdListener receives the activity so it can reach the views through the
                    // companion accessors.
                    maxAdView!!.setListener(BannerAdListener(this@RecipeActivity))
                }

                override fun onAdLoaded() {

                    // Pins the list's bottom to the banner's top, so the last rows are not covered
                    // once a banner has real height.
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(binding.adContainer)
                    constraintSet.connect(
                        R.id.recyclerView,
                        ConstraintSet.BOTTOM,
                        adView!!.id,
                        ConstraintSet.TOP
                    )
                    constraintSet.applyTo(binding.adContainer)



                }
            })
        }
    }

    /**
     * parseRecipe must run first, because the adapter is given ingredientLines and counts its rows
     * from it. Each call makes a new adapter, which is how loadRecipe redraws everything for the
     * new recipe.
     */
    private fun setupRecycler() {
        parseRecipe()
        // Fixed size is declared, so adapter changes do not trigger a new measure of the
        // RecyclerView itself.
        binding.recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        adapter = RecipeAdapter(ingredientLines)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter



    }



    /**
     * Premium means a non-empty value is stored under shareText in the "premium" file, or a reward
     * from less than a day ago exists. Any non-empty string counts; its content is never checked.
     */
    private fun isPremiumUser(): Boolean {
        var x = ""
        favoritePreferences = getSharedPreferences(imageUrl, Context.MODE_PRIVATE)
        if (favoritePreferences!!.contains(shareText)) {
            x = favoritePreferences!!.getString(shareText, "")!!
        }
        if(x.length==0)
        {

            // Only consulted when no stored value was found, so a stored value short-circuits the
            // time check.
            if(isRewardValid())
            {
                x = "1"
            }
        }
        var premium = false
        if (x.isNotEmpty()) {
            premium = true
        }
        return premium
    }






    /**
     * Loads both id strings and sets the two flags by scanning six-character chunks. For example,
     * with favoritesList "000012000345" and imageId "000345", chunk 1 matches and isInFavorites
     * becomes true. When a key is absent, the list keeps its previous value.
     */
    private fun loadPreferences() {

        // prefs stays open for the favourite handlers, which edit it later.
        prefs = getSharedPreferences(favoritesPrefsName, Context.MODE_PRIVATE)
        if (prefs.contains(favoritesKey)) {
            favoritesList = prefs.getString(favoritesKey, "")
        }

        sharedPreferences = getSharedPreferences(madePrefsName, Context.MODE_PRIVATE)
        if (sharedPreferences.contains(madeKey)) {
            madeList = sharedPreferences.getString(madeKey, "")
        }



        // Reset before the scan, so a recipe reached through loadRecipe does not inherit the
        // previous recipe's flag.
        isInFavorites = false
        if (favoritesList != null) {
            val kol = favoritesList!!.length / 6
            for (i in 0 until kol) {
                val buf =  favoritesList!!.substring(i * 6, i * 6 + 6)
                if (buf == imageId) {
                    isInFavorites = true

                }
            }
        }



        isInMyMade = false
        if (madeList != null) {
            val kol = madeList!!.length / 6
            for (i in 0 until kol) {
                val buf =  madeList!!.substring(i * 6, i * 6 + 6)
                if (buf == imageId) {
                    isInMyMade = true

                }
            }
        }

    }





    /**
     * Rebuilds hidesJson from the hides document and looks for a one-key object keyed by imageId.
     * Only the key's presence counts, not its boolean value. isHidden is only ever set to true
     * here, so callers reset it first, as loadRecipe does. menuItem must be assigned before the
     * call.
     */
    private fun updateHideIcon() {
        var hidesDocument : JSONObject = JSONObject()
        var hides: JSONArray = JSONArray()
        hidesJson = JSONArray()
        // HidesLoader returns the whole document, whose "hides" array is kept in hidesJson for
        // saveHideList.
        hidesDocument = HidesLoader(appContext).load()
        try {
            // A missing "hides" array throws JSONException. It is caught below, hidesJson
            // stays empty and the loop is skipped.
            hides = hidesDocument.getJSONArray("hides")
            hidesJson = hides

            var num = hides.length()
            var hideEntry: JSONObject
            for(i in 0 until num)
            {
                hideEntry = hides.getJSONObject(i)
                if(hideEntry.has(imageId))
                {
                    isHidden = true
                    // The index is kept so saveHideList can overwrite this same slot instead of
                    // appending a duplicate.
                    hideIndex = i
                    break
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Both branches tint a drawable with menuIconTint and differ only in the resource chosen.
        if(isHidden)
        {
            val icon = ResourcesCompat.getDrawable(
                resources,
                R.drawable.recipe_hidden,
                null
            )!!
            val newIcon = DrawableCompat.wrap(icon)
            DrawableCompat.setTint(
                newIcon,
                ContextCompat.getColor(this, R.color.menuIconTint)
            )
            menuItem!!.icon = newIcon
        }
        else
        {
            val icon = ResourcesCompat.getDrawable(
                resources,
                R.drawable.recipe_shown,
                null
            )!!
            val newIcon = DrawableCompat.wrap(icon)
            DrawableCompat.setTint(
                newIcon,
                ContextCompat.getColor(this, R.color.menuIconTint)
            )
            menuItem!!.icon = newIcon
        }

    }

    /**
     * Fills slot i of kolFeeds, kolStars and moreRecipes. The adapter row is refreshed
     * only once marksLoaded reaches 4, so four slots are expected to report.
     */
    private fun fetchRecipeMarks(i: Int) {
        // ArrayStore holds the shared recipe list and the language code; both are read on every
        // call.
        val store = ArrayStore
        // For these language codes the slot is redrawn at random and filtered by rating. For every
        // other code, moreRecipes[i] stays as onCreate or loadRecipe chose it, and only its marks
        // are read.
        if (store.lang == "ru" || store.lang == "uk" || store.lang == "kk" || store.lang == "az" || store.lang == "be" || store.lang == "ka" || store.lang == "ky" || store.lang == "hy") {
            // A random recipe is picked and retried until a well-rated one is found or the retries run out
            var rand = 0
            val marksRef: Query
            // Both branches draw a position below min(400, list size). The first also loads the
            // list when it is empty.
            if (store.recipes.isEmpty()) {
                val loader = RecipeLoader(this@RecipeActivity)
                store.recipes = loader.load()
                // The draw is bounded by the list size, so the lookup below stays in range.
                rand = Random().nextInt(minOf(400, store.recipes.size))
                // Marks live at <root>/marks/<padded recipe number> and hold "quantity" and "mark"
                // children.
                marksRef = mDatabase.child(getText(R.string.databaseRoot).toString()).child("marks").child(padToSix(store.recipes[rand].number.toString()))
            } else {
                rand = (0 until minOf(400, store.recipes.size)).random()
                marksRef = mDatabase.child(getText(R.string.databaseRoot).toString()).child("marks").child(padToSix(store.recipes[rand].number.toString()))
            }
            val markListener: ValueEventListener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val quantity = dataSnapshot.child("quantity").value.toString().toInt()
                        val mark = dataSnapshot.child("mark").value.toString().toFloat()
                        // Accepts a recipe with at least 2 ratings averaging 4.5 or more. For
                        // example, quantity 3 with mark 4.6 passes, and quantity 1 with mark 5 is
                        // retried.
                        if (quantity >= 2 && mark >= 4.5) {
                            kolFeeds[i] = quantity
                            kolStars[i] = mark
                            // The chosen position replaces the slot's entry, so the footer shows
                            // the accepted recipe, not the one picked at creation.
                            moreRecipes[i] = rand
                            marksLoaded++
                        } else {
                            // Until the slot is settled, kolFeeds[i] counts retries. After 20
                            // rejected draws the last recipe is kept whatever its rating, and the
                            // counter is replaced by its real quantity.
                            if (kolFeeds[i] < 20) {
                                kolFeeds[i]++
                                fetchRecipeMarks(i)
                            } else {
                                kolFeeds[i] = quantity
                                kolStars[i] = mark
                                moreRecipes[i] = rand
                                marksLoaded++
                            }
                        }
                    } else {
                        // A recipe with no marks node is retried like a rejected one. After 20
                        // tries the slot keeps that recipe with count 0 and mark 0.
                        if (kolFeeds[i] < 20) {
                            kolFeeds[i]++
                            fetchRecipeMarks(i)
                        } else {
                            kolFeeds[i] = 0
                            kolStars[i] = 0f
                            moreRecipes[i] = rand
                            marksLoaded++
                        }
                    }
                    // ingredientLines.size + 2 is the footer row, since itemCount is size + 3.
                    // With 5 ingredients that is row 7 of 8.
                    if (marksLoaded == 4) {
                        adapter.notifyItemChanged(ingredientLines.size + 2)
                    }
                }
            }
            marksRef.keepSynced(true)
            // A single read per draw. Retries call fetchRecipeMarks again, which attaches a fresh
            // listener for the new draw.
            marksRef.addListenerForSingleValueEvent(markListener)
        } else {
            // Reads marks for the position already in moreRecipes[i]. If the node is missing,
            // neither the slot nor marksLoaded changes, so the footer is not refreshed by this
            // path.
            val marksRef: Query = mDatabase.child(getText(R.string.databaseRoot).toString()).child("marks").child(padToSix(store.recipes[moreRecipes[i]].number.toString()))
            val markListener: ValueEventListener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val quantity = dataSnapshot.child("quantity").value.toString().toInt()
                        val mark = dataSnapshot.child("mark").value.toString().toFloat()
                        kolFeeds[i] = quantity
                        kolStars[i] = mark
                        marksLoaded++
                        if (marksLoaded == 4) {
                            adapter.notifyItemChanged(ingredientLines.size + 2)
                        }
                    }
                }
            }
            marksRef.keepSynced(true)
            marksRef.addListenerForSingleValueEvent(markListener)
        }
    }

    /**
     * Rebuilds tipsJson from the tips document and takes this recipe's entry into tipText and
     * tipIndex. A missing "tips" array leaves tipsJson empty through the catch.
     */
    private fun loadTips() {
        tipsJson = JSONArray()
        val tipsDocument = TipsFileReader(appContext).read()
        try {
            tipsJson = tipsDocument.getJSONArray("tips")

            for (i in 0..<tipsJson.length()) {
                val tipEntry = tipsJson.getJSONObject(i)
                // Only the first entry keyed by imageId is used. With no match, tipText
                // and tipIndex keep their earlier values.
                if (tipEntry.has(imageId)) {
                    tipText = tipEntry.getString(imageId)
                    tipIndex = i
                    break
                }
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Loads the AdMob interstitial ad
     */
    private fun loadInterstitialAd() {
        // The ad is loaded with the activity as context, and the result arrives only through the
        // callback below.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.admobInterstitialId),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    // A loaded ad restarts the open counter at 0, so the next interstitial needs
                    // another run of opens up to the threshold.
                    getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                        .putInt("numbers", 0)
                        .apply()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    // The stored count plus one is only compared, never saved. For example, with a
                    // threshold of 3 and a stored count of 3, the value is 4 and MAX is tried
                    // unless the error code is no-fill.
                    var failCount =
                        getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).run {
                            if (contains("numbers")) getInt(
                                "numbers",
                                0
                            ) else 0
                        }
                    failCount++
                    if (failCount >= interstitialThreshold && error.code != AdRequest.ERROR_CODE_NO_FILL) {
                        loadMaxInterstitial()
                    }
                }
            })
    }

    /**
     * Loads the AppLovin MAX interstitial ad
     */
    private fun loadMaxInterstitial() {
        // The flag is local to each call, so each new MAX ad object gets its own single retry.
        var retried = false
        maxInterstitialAd = MaxInterstitialAd(getString(R.string.maxInterstitialId), this)
        maxInterstitialAd!!.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {}

            override fun onAdDisplayed(ad: MaxAd) {}

            override fun onAdHidden(ad: MaxAd) {}

            override fun onAdClicked(ad: MaxAd) {}

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // One more attempt before giving up
                if (!retried) {
                    retried = true
                    maxInterstitialAd?.loadAd()
                }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        // Starts the first load. The listener only reacts to failures, and onBackPressed polls
        // isReady instead.
        maxInterstitialAd!!.loadAd()
    }

    private fun saveHideList() {
        // requires the adapter to be set up
        adapter
        // With the hidden flag set, this recipe's entry is written at hideIndex or appended.
        // Otherwise the entry is removed and hideIndex is reset. Either way the whole hides array
        // is rewritten.
        val hideEntry = JSONObject()
        val resultJsonObj = JSONObject()
        if (isHidden) {
            try {
                hideEntry.put(imageId, isHidden)
                if (hideIndex >= 0) {
                    hidesJson.put(hideIndex, hideEntry)
                } else {
                    hideIndex = hidesJson.length()
                    hidesJson.put(hideEntry)
                }
                resultJsonObj.put("hides", hidesJson)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            try {
                // The old file is deleted and a new one written from scratch, so the file always
                // holds the complete array, with every other recipe's entries as loaded.
                val file = File("data/data/$packageName/hidelist.json")
                file.delete()
                val stream = FileOutputStream(file)
                val writer = OutputStreamWriter(stream)
                writer.write(resultJsonObj.toString())
                writer.close()
            } catch (e: Throwable) {
                showSnackbar("Exception: $e")
            }
        } else {
            //delete element
            hidesJson.remove(hideIndex)
            hideIndex = -1
            // The removal shifts later entries down; their indexes are found again by the next
            // updateHideIcon scan.
            resultJsonObj.put("hides", hidesJson)
            try {
                val file = File("data/data/$packageName/hidelist.json")
                file.delete()
                val stream = FileOutputStream(file)
                val writer = OutputStreamWriter(stream)
                writer.write(resultJsonObj.toString())
                writer.close()
            } catch (e: Throwable) {
                showSnackbar("Exception: $e")
            }
        }
    }

    /**
     * Stores tipText under imageId even when the text is empty, then rewrites the whole tips file.
     * It runs after both Save and Close in the tip dialog.
     */
    private fun saveTipsList() {
        // requires the adapter to be set up
        adapter
        val tipEntry = JSONObject()
        val resultJsonObj = JSONObject()
        try {
            tipEntry.put(imageId, tipText)
            // This works the same way as hideIndex. tipIndex is the tip's position in
            // tipsJson, or negative when the recipe has no tip yet.
            if (tipIndex >= 0) {
                tipsJson.put(tipIndex, tipEntry)
            } else {
                // The appended index is recorded, so a second save in the same session overwrites
                // this entry instead of appending again.
                tipIndex = tipsJson.length()
                tipsJson.put(tipEntry)
            }
            resultJsonObj.put("tips", tipsJson)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        try {
            val file = File("data/data/$packageName/tipslist.json")
            file.delete()
            val stream = FileOutputStream(file)
            val writer = OutputStreamWriter(stream)
            writer.write(resultJsonObj.toString())
            writer.close()
        } catch (e: Throwable) {
            showSnackbar("Exception: $e")
        }
    }

    /**
     * Logs an event to Firebase Analytics
     */
    private fun logAnalytics(id: String, type: String, name: String) {
        Firebase.analytics.let { analytics ->
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, id)
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
            }
            analytics.logEvent(name, params)
        }
    }

    /**
     * Sets up Firebase Analytics, Database, Auth and the reviews listener
     */
    private fun initFirebase() {
        // A fixed "recipe_screen" event is logged each time this runs, including on every
        // loadRecipe.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("full_text", "recipe screen")
        }
        mFirebaseAnalytics.logEvent("recipe_screen", bundle)

        // mDatabase and myRef must exist before the listener is attached, and fetchRecipeMarks
        // later relies on mDatabase too.
        mDatabase = FirebaseDatabase.getInstance().reference
        myRef = mDatabase.child(getText(R.string.databaseRoot).toString()).child("user-posts").child(imageId)
        myRef.keepSynced(true)

        auth = FirebaseAuth.getInstance()
        recipeListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fires at once with cached or server data, then again on every change under
                // user-posts/<imageId>, until the listener is removed.
                val count = dataSnapshot.childrenCount.toInt()
                // The list is cleared on every update. With zero reviews it stays empty, and row 0
                // is refreshed either way, so it drops the rating and reviews it showed.
                reviewsList.clear()
                if (count > 0) {
                    // Each child value is read as a HashMap with starCount, author, body, uid and
                    // photoUser fields. Missing fields become the text "null" through toString.
                    val reviewsMap = dataSnapshot.value as Map<*, *>?

                    val reviewValues = reviewsMap!!.values.toTypedArray()

                    for (i in 0 until count) {
                        val reviews = HashMap<String, String>()

                        reviews[ratingKey] =
                            (((reviewValues[i] as HashMap<*, *>)["starCount"]).toString())
                        reviews[nameKey] = (((reviewValues[i] as HashMap<*, *>)["author"]).toString())
                        reviews[bodyKey] = (((reviewValues[i] as HashMap<*, *>)["body"]).toString())
                        reviews[uidKey] = (((reviewValues[i] as HashMap<*, *>)["uid"]).toString())
                        reviews[photoKey] =
                            (((reviewValues[i] as HashMap<*, *>)["photoUser"]).toString())
                        reviewsList.add(reviews)
                    }
                }
                // Only row 0 shows reviews, so only it is rebound.
                adapter.notifyItemChanged(0)
            }
        }
        myRef.addValueEventListener(recipeListener)
        // Runs after setupRecycler has parsed the lines, because the index description is built
        // from ingredientLines and descriptionLines.
        indexRecipe()
    }

    /**
     * Configures toolbar navigation and actions
     */
    private fun setupToolbar() {
        // Back on the toolbar goes through onBackPressed, so the result extra and the interstitial
        // logic apply there too.
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        // The share action is reached as a view inside the toolbar, and a click goes to
        // shareRecipe.
        binding.toolbar.findViewById<ActionMenuItemView>(R.id.share).setOnClickListener { v ->
            onShareClicked(
                this, v
            )
        }
        // menuItem must be assigned before updateHideIcon runs. The !! below throws if the menu
        // has no R.id.hide item.
        menuItem = binding.toolbar.menu.findItem(R.id.hide)
        updateHideIcon()
        menuItem!!.setOnMenuItemClickListener { item ->
            onHideMenuClicked(
                this, item
            )
        }
    }

    /**
     * Opens the device calendar's insert screen with the recipe name in the title and description.
     * When no app handles the intent, the exception is logged and nothing else happens.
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
            // Logged only after startActivity returned, so a missing calendar app records no
            // event.
            logAnalytics("add_recipe_to_calend", "recipe", "add_recipe_to_calend")
        } catch (e: ActivityNotFoundException) {
            Log.i("AddToCalend", e.message!!)
        }
    }

    /**
     * Same flow as addRecipeToCalendar, with the ingredients title and description strings.
     */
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
     * The flag is set before any permission prompt, so the asynchronous grant still knows this was
     * the recipe insert.
     */
    private fun requestRecipeCalendarPermission() {
        calendarForIngredients = false
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addRecipeToCalendar()
        }
    }

    /**
     * Sets the flag to true, then either asks for calendar write permission or inserts at once.
     */
    private fun requestIngredientsCalendarPermission() {
        calendarForIngredients = true
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addIngredientsToCalendar()
        }
    }

    // Runs the calendar insert whose permission request was just granted.
    private fun onPermissionGranted() {
        // Called only from onRequestPermissionsResult after a grant on permissionRequestCode.
        if (calendarForIngredients) addIngredientsToCalendar() else addRecipeToCalendar()
    }

    private fun showSnackbar(message: String) {
        // Anchored to rootLayout, and shown briefly.
        Snackbar.make(binding.rootLayout, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * First loads the local shop list so the check marks appear at once, then reads the signed-in
     * user's copy once. A server document replaces the local file and is reloaded. A missing or
     * different-shaped value is overwritten with the local document.
     */
    private fun loadIngredientsFromDatabase() {
        database = FirebaseDatabase.getInstance().reference
        val currentUser = auth.currentUser
        loadIngredients()


        // Signed-out users never get shopListRef, so later saves stay on the device only.
        if (currentUser != null) {
            shopListRef = database.child("IngredientsNew")
                .child(currentUser.uid)
            shopListRef!!.keepSynced(true)
            shopListRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!skipShopListUpdate) {
                        if (dataSnapshot.value != null) {
                            val storedList = dataSnapshot.value!!.toString()
                            // A stored shop list replaces the local file, otherwise the local list is uploaded
                            if (storedList.startsWith("{\"IngredientsNew\"")) {
                                try {
                                    val path = "data/data/" + packageName + "/" + "shoplist.json"

                                    val myFile = File(path)
                                    myFile.delete()

                                    val fileOutputStream =
                                        FileOutputStream(path)
                                    val outputStreamWriter =
                                        OutputStreamWriter(fileOutputStream)
                                    outputStreamWriter.write(storedList)
                                    outputStreamWriter.close()
                                } catch (e: Throwable) {
                                    Log.i("getShopFile", e.message!!)

                                }
                                // The lines are reloaded from the new file and every row is
                                // redrawn so all check marks follow it.
                                loadIngredients()
                                adapter.notifyDataSetChanged()

                            } else {
                                if (shopListRef != null)
                                    shopListRef!!.setValue(ingredientsObject.toString())
                            }
                        } else {
                            if (shopListRef != null)
                                shopListRef!!.setValue(ingredientsObject.toString())
                        }
                    } else {
                        // A set flag swallows exactly one response and then clears itself.
                        skipShopListUpdate = false
                    }
                }
            })
        }

    }

    /**
     * Reads Favorites/<uid> once. A value replaces favoritesList in memory and recomputes
     * isInFavorites, but neither prefs nor any row is updated here. An absent value leaves
     * everything unchanged.
     */
    private fun loadFavoritesFromDatabase() {
        val currentUser = auth.currentUser
        if (currentUser != null) {
            favoritesRef = database.child("Favorites")
                .child(currentUser.uid)

            favoritesRef!!.keepSynced(true)

            favoritesRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {


                    if (dataSnapshot.value != null) {

                        favoritesList = dataSnapshot.value!!.toString()
                        isInFavorites = false
                        // The favorites are stored as consecutive six-character recipe numbers
                        if (favoritesList != null) {
                            for (i in 0 until favoritesList!!.length / 6) {
                                val str = favoritesList!!.substring(i * 6, i * 6 + 6)
                                if (str == imageId) {
                                    isInFavorites = true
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
        // Compares now with a stored millisecond timestamp. For example, a value saved 3 hours ago
        // gives a difference below 86,400,000 ms, so the reward counts.
        val timeinmillis = System.currentTimeMillis()
        val defaultValue = false
        val sharedPreferences = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var cachedString = ""
        if (sharedPreferences.contains("numbers")) {
            cachedString = sharedPreferences.getString("numbers", "")!!
        }
        // Values of length 0 or 1 count as no reward, and defaultValue keeps the result false.
        return if (cachedString.isNotEmpty() && cachedString.length > 1) {

            (((timeinmillis - cachedString.toLong() < TimeUnit.DAYS.toMillis(1))
                    || defaultValue))
        } else defaultValue
    }

    private fun hideKeyboard() {
        // Hides the soft keyboard for whatever view has focus; with no focused window it does
        // nothing.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (currentFocus?.windowToken != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    // Builds a short link to the recipe and shares it together with the recipe text
    private fun shareRecipe() {
        // Deep link target built from the share link resource plus "recipe<padded id>.html".
        val appLinkUrl = Uri.parse(getString(R.string.share_rec_link) + "recipe" + padToSix(imageId) + ".html")

        val domainPrefix = getString(R.string.domen_deeplink)

        // The preview holds up to the first three ingredient lines joined by "\n". The break at i
        // == 2 stops the trailing newline, so five lines give "a\nb\nc".
        val lineCount = ingredientLines.size
        var previewText = ""
        run {
            for (i in 0 until lineCount) {
                previewText += ingredientLines[i]
                if (i == 2) break
                previewText += "\n"
            }
        }
        // The social preview image uses the jpg path, while on-screen images load the webp
        // versions.
        val imagePath =
            Uri.parse(
                "" + getText(R.string.imagesHost) + getText(R.string.jpgImagesPath) +
                        "images/img" + padToSix(imageId) + ".jpg"
            )

        val dynamicLink =
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(appLinkUrl)
                .setDomainUriPrefix(domainPrefix)
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder(packageName)
                        .setMinimumVersion(Integer.parseInt(getString(R.string.version_for_share_link)))
                        .build()
                ).setSocialMetaTagParameters(
                    DynamicLink.SocialMetaTagParameters.Builder().setTitle(recipeName)
                        .setDescription(previewText)
                        .setImageUrl(imagePath)
                        .build()
                )
                .buildDynamicLink()

        val dynamicLinkUri = dynamicLink.uri

        // The long link is sent off to be shortened. Nothing happens on failure, because only a
        // success listener is attached.
        val shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLinkUri).buildShortDynamicLink()
        shortLinkTask.addOnSuccessListener { result ->
            val allText = recipe[0].title +
                    "\n\n" + getString(R.string.ingred) +
                    "\n\n" + recipe[0].ingredients +
                    "\n\n" + getString(R.string.kal_text) +
                    "\n\n" + recipe[0].directions +
                    "\n\n" + result.shortLink
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"

            shareIntent.putExtra(Intent.EXTRA_TEXT, allText)
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getText(R.string.share)
                )
            )

            logAnalytics("share_dynamic_link", "share", "share_dynamic_link")
        }


    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, given the screen width
     * in dp.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics

        val widthPixels = displayMetrics.widthPixels.toFloat()

        val density = displayMetrics.density

        // Pixels are divided by density. For example, 1080 px at density 2.75 gives 392 dp after
        // truncation.
        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

    }

    /**
     * Loads the full-size webp with the small one as a thumbnail, center-cropped to 512 by 512 and
     * cached on disk. If the URL fails, Firebase Storage is asked for a download URL and
     * FullSizeImageLoader tries again.
     */
    private fun loadImageWithGlide(imageId: String, imageView: ImageView) {
        val paddedId = padToSix(imageId)

        val fullImageUrl =
            "" + getText(R.string.imagesHost) + getText(R.string.webpImagesPath) + "images/img" + paddedId + ".webp"

        val thumbnailUrl =
            "" + getText(R.string.imagesHost) + getText(R.string.webpImagesPath) + "imagesSmall/img" + paddedId + ".webp"


        // Glide is not started for a destroyed or finishing activity.
        if (isContextAlive(this)) {

            Glide.with(this)
                .load(fullImageUrl)

                .thumbnail(
                    Glide.with(appContext).load(thumbnailUrl)
                )
                .apply(
                    RequestOptions().placeholder(
                        ContextCompat.getDrawable(
                            appContext,
                            R.drawable.placeholder
                        )
                    )
                        .centerCrop()
                        .diskCacheStrategy(
                            DiskCacheStrategy.ALL
                        ).override(512, 512)
                )

                .listener(object : RequestListener<Drawable> {

                    // When the image cannot be loaded from the link, it is fetched from storage
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        FirebaseStorage.getInstance().reference.child(getString(R.string.storageImagesFolder))
                            .child(
                                "images/img" + paddedId + ".webp"
                            )
                            .downloadUrl
                            .addOnSuccessListener { uri ->
                                FullSizeImageLoader(this@RecipeActivity, imageView).loadImage(uri)
                            }.addOnFailureListener { }


                        // Returning false lets Glide go on with its own failure handling while the
                        // storage lookup runs on the side.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning false leaves displaying the image to Glide.
                        return false
                    }
                })
                .into(imageView)
        }
    }


    /**
     * Registers the recipe with Firebase App Indexing. The description is the ingredients joined
     * by ", ", then a newline, then the directions joined by ", ", and every item including the
     * last is followed by ", ".
     */
    private fun indexRecipe() {
        val recipeDescription = StringBuilder()

        recipeDescription.append("\n")
        val descriptionCount = descriptionLines.size
        for (i in 0 until descriptionCount) {
            recipeDescription.append(descriptionLines[i]).append(", ")
        }

        val recipeIngredients = StringBuilder()

        val ingredientCount = ingredientLines.size
        for (i in 0 until ingredientCount) {
            recipeIngredients.append(ingredientLines[i]).append(", ")
        }


        val imageUrl = Uri.parse(
            "" + getText(R.string.imagesHost) + getText(R.string.jpgImagesPath) + "images/img" + imageId + ".jpg"
        )

        // The indexed URL has no ".html", unlike the share link.
        val appUrl = Uri.parse(getString(R.string.share_rec_link) + "recipe" + padToSix(imageId))

        val recipeIndex = Indexable.Builder()
            .setName(recipeName)
            .setDescription(recipeIngredients.toString() + recipeDescription.toString())
            .setImage(imageUrl.toString())
            .setUrl(appUrl.toString())
            .build()
        FirebaseAppIndex.getInstance(this).update(recipeIndex)
    }

    /**
     * Title, directions and ingredients all come from recipe[0]. Only trailing empty lines are
     * dropped: "a\nb\n\n" gives two lines, while "a\n\nb" keeps an empty middle line, which
     * becomes its own row or step.
     */
    private fun parseRecipe() {
        ingredientLines.clear()
        descriptionLines.clear()
        recipeName = recipe[0].title

        val descriptionText = recipe[0].directions
        val descriptionParts = descriptionText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        descriptionLines.addAll(descriptionParts)
        val ingredientsText = recipe[0].ingredients
        val ingredientParts = ingredientsText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        ingredientLines.addAll(ingredientParts)
    }

    /**
     * A null context counts as dead, and a non-Activity context always counts as alive.
     */
    private fun isContextAlive(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        return true
    }

    /**
     * If areAllChecked() is true every row is unchecked, otherwise every row is checked. Adapter
     * positions are offset by one from the checkedStates indexes, and checkedStates.size + 1 is
     * the row after the last ingredient.
     */
    private fun toggleAllChecked() {
        // The decision is made before any change, so a mix of checked and unchecked lines always
        // becomes all checked.
        val allChecked = areAllChecked()
        val count = checkedStates.size
        if (allChecked) {
            for (i in 0 until count) {
                checkedStates[i] = false
                adapter.notifyItemChanged(i + 1)
            }
            // One save after the loop writes every line's new state in a single file write and
            // upload.
            saveShoppingList()
            adapter.notifyItemChanged(checkedStates.size + 1)
            showSnackbar(getString(R.string.dellIngInshoppingCart))
        } else {
            for (i in 0 until count) {
                checkedStates[i] = true
                adapter.notifyItemChanged(i + 1)
            }
            saveShoppingList()
            adapter.notifyItemChanged(checkedStates.size + 1)
            showSnackbar(getString(R.string.addIngInshoppingCart))
        }
    }

    // open list users recipes
    private fun openUserRecipesList() {
        // The author's uid from recipe[0] is passed as "userUid".
        val intent = Intent(this, UserRecipesListActivity::class.java)
        intent.putExtra("userUid", recipe[0].userId)
        startActivity(intent)
    }

    @SuppressLint("ResourceType")
    private fun toggleMade(icon: TextView) {
        // Adding appends imageId as a new chunk. Removing rebuilds the string without any chunk
        // equal to imageId, so duplicates go too. For example, "000012000345" minus "000345"
        // leaves "000012".
        val editor = sharedPreferences.edit()
        if (!isInMyMade) {
            // The icon's activated state carries the on and off look; row 0 sets it from
            // isInMyMade on every bind.
            icon.setActivated(true)
            isInMyMade = true
            // madeList must already be non-null here; the new id is appended as another
            // six-character chunk.
            madeList = madeList!! + imageId
            editor.putString(madeKey, madeList)
            editor.apply()
            logAnalytics("add_to_made", "recipe", "add_to_made")
            showSnackbar(getText(R.string.addToMade) as String)
        } else {
            icon.setActivated(false)
            isInMyMade = false
			var newList = ""
            val currentMadeList: String = madeList!!
            val count = currentMadeList.length / 6
            for (i in 0 until count) {
                val cachedId: String = madeList!!.substring(i * 6, i * 6 + 6)
                if (cachedId != imageId) newList += cachedId
            }
            // The preference is written only when a chunk was actually removed.
            if (newList != madeList) {
                madeList = newList
                editor.putString(madeKey, madeList)
                editor.apply()
            }
            showSnackbar(getText(R.string.dellFromMade) as String)
            logAnalytics("dell_from_made", "recipe", "dell_from_made")
        }
    }

    private fun toggleFavorite(favoritesImage: LottieAnimationView) {
        // Works like toggleMade on favoritesList and prefs, but also plays the heart animation and
        // uploads the new string to favoritesRef when signed in.
        val prefsEditor = prefs.edit()
        if (!isInFavorites) {
            isInFavorites = true
            // The colour callback applies to every layer through the "**" key path, so the whole
            // heart is tinted with favoriteActive.
            favoritesImage.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo: LottieFrameInfo<ColorFilter?> -> buildPrimaryFilter(this, frameInfo) }

            // Positive speed plays the animation forward toward the filled heart. The negative
            // speed in the else branch plays it back toward empty.
            favoritesImage.setSpeed(4f)
            favoritesImage.playAnimation()

            favoritesList = favoritesList!! + imageId
            prefsEditor.putString(favoritesKey, favoritesList)
            prefsEditor.apply()

            logAnalytics("add_to_favor", "recipe", "add_to_favor")

            // The whole string is sent, and the server value is simply replaced.
            favoritesRef?.setValue(favoritesList)

            showSnackbar(getText(R.string.recipeAddToFav) as String)
        } else {
            favoritesImage.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo: LottieFrameInfo<ColorFilter?> -> buildSecondaryFilter(this, frameInfo) }

            favoritesImage.setSpeed(-4f)
            favoritesImage.playAnimation()
            isInFavorites = false
            var newFavoritesList = ""
            // Every chunk equal to imageId is dropped, not only the first.
            val currentFavs: String = favoritesList!!
            val count = currentFavs.length / 6
            for (i in 0 until count) {
                val cachedId: String = favoritesList!!.substring(i * 6, i * 6 + 6)
                if (cachedId != imageId) newFavoritesList += cachedId
            }
            if (newFavoritesList != favoritesList) {
                favoritesList = newFavoritesList
                prefsEditor.putString(favoritesKey, favoritesList)
                prefsEditor.apply()
            }

            logAnalytics("dell_from_favor", "recipe", "dell_from_favor")

            favoritesRef?.setValue(favoritesList)

            showSnackbar(getText(R.string.recipeDelFromFav) as String)
        }
    }

    fun openKcal(){
        // Opens KcalActivity with no extras.
        startActivity(Intent(this, KcalActivity::class.java))
    }

    fun showTipDialog() {
        // The dialog starts with the current tipText. Both buttons dismiss it and save, but only
        // Save takes the edited text.
        val tipDialogBuilder = MaterialAlertDialogBuilder(appContext)
        val tipDialogLayoutBinding = DialogTipBinding.inflate(layoutInflater)
        val tipDialogView = tipDialogLayoutBinding.root

        tipDialogBuilder.setView(tipDialogView)
        tipDialogBuilder.setCancelable(true)
        val tipDialog = tipDialogBuilder.create()

        tipDialogLayoutBinding.tipEditText.setText(tipText)

        tipDialogLayoutBinding.buttonClose.setOnClickListener { onTipCancelClicked(tipDialog, this, it) }
        tipDialogLayoutBinding.buttonSubmit.setOnClickListener { onTipSaveClicked(this, tipDialogLayoutBinding, tipDialog, it) }
        tipDialog.show()
    }

    fun loadIngredients() {
        // Reads the local shop-list document through Ingredients, finds this recipe's entry, and
        // marks each ingredient whose text equals a saved line. For example, a saved [{"0":"2
        // eggs"}] with ingredientLines[3] = "2 eggs" makes checkedStates[3] true. Matching is by
        // text, so identical lines are all checked.
        ingredientsObject = JSONObject()
        ingredients = JSONArray()
        savedLines = JSONArray()

        // appContext is assigned here too, because this runs from the database callback and from
        // onCreate.
        appContext = this

        val ingredientsInstance = Ingredients(this)
        ingredientsObject = ingredientsInstance.getData()

        try {
            ingredients = ingredientsObject.getJSONArray("IngredientsNew")
            for (i in 0 until ingredients.length()) {
                val singleIngredientObj = ingredients.getJSONObject(i)
                // Each entry of "IngredientsNew" is an object keyed by a recipe id. shopListIndex
                // records where this recipe's entry sits so saveShoppingList can overwrite it.
                if (singleIngredientObj.has(imageId)) {
                    // shopListIndex is set only on a match. A recipe with no entry keeps the value
                    // it had before, which loadRecipe resets to -1.
                    savedLines = singleIngredientObj.getJSONArray(imageId)
                    shopListIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val mIngredientsSize = ingredientLines.size
        for (pos in 0 until mIngredientsSize) {
            // Every index is set to false first, so each key from 0 to size - 1 exists, as
            // areAllChecked and saveShoppingList need.
            checkedStates[pos] = false
            val savedLinesCount = savedLines.length()

            for (i in 0 until savedLinesCount) {
                val savedLine = try {
                    // Entry k is read under the key "k", which matches how saveShoppingList
                    // numbers the checked lines.
                    savedLines.getJSONObject(i).getString(i.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }

                if (ingredientLines[pos] == savedLine) {
                    checkedStates[pos] = true
                    break // Виходимо з циклу після знаходження
                }
            }
        }
    }

    fun roundUp(number: Float, scale: Int): BigDecimal {
        // Going through the Float's string form avoids its binary expansion. For example, 4.45f
        // becomes "4.45" and rounds HALF_UP to 4.5.
        return BigDecimal(number.toString())
            .setScale(scale, RoundingMode.HALF_UP)
    }

    fun saveShoppingList() {
        if (adapter === null) return

        // Collects the checked lines in index order and renumbers them from 0. For example, with
        // lines a, b, c and indexes 0 and 2 checked, the entry is [{"0":"a"},{"1":"c"}].
        val valuesList = ArrayList<String?>()
        val listSize = checkedStates.size

        for (i in 0 until listSize) {
            if (checkedStates[i]!!) {
                valuesList.add(ingredientLines[i])
            }
        }

        val newIngredients = JSONArray()

        for (i in 0 until valuesList.size) {
            try {
                val tempObject = JSONObject()
                tempObject.put(i.toString(), valuesList[i])
                newIngredients.put(tempObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val currentIngredient = JSONObject()
        try {
            currentIngredient.put(imageId, newIngredients)

            // There are three cases. An existing entry with lines is replaced in place. An
            // existing entry left empty is removed. No entry yet appends one and records its
            // index.
            if (0 <= shopListIndex) {
                if (0 < newIngredients.length()) {
                    ingredients.put(shopListIndex, currentIngredient)
                } else {
                    // an emptied list removes this recipe's entry
                    val tempArray = JSONArray()
                    // JSONArray is copied without that slot, then ingredients is rebuilt from the
                    // copy in the same order.
                    for (i in 0 until ingredients.length()) {
                        if (i != shopListIndex) {
                            tempArray.put(ingredients[i])
                        }
                    }
                    ingredients = JSONArray()
                    for (i in 0 until tempArray.length()) {
                        ingredients.put(tempArray[i])
                    }
                    // After removal shopListIndex points one past the end, so the next put appends
                    // a new entry.
                    shopListIndex = ingredients.length()
                }
            } else {
                // An empty selection is still appended when there was no entry.
                shopListIndex = ingredients.length()
                ingredients.put(currentIngredient)
            }

            val recipeObject = JSONObject()
            // A fresh object holding only "IngredientsNew" becomes the document, so any other
            // top-level keys in the loaded document are not written back.
            ingredientsObject = recipeObject
            recipeObject.put("IngredientsNew", ingredients)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            // The file is deleted and rewritten in full, and the same text is uploaded, where
            // loadIngredientsFromDatabase later recognises it by its prefix.
            val fileDel = File("data/data/$packageName/shoplist.json")

            fileDel.delete()

            val fileOut = FileOutputStream(fileDel)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(ingredientsObject.toString())

            if (shopListRef != null) {
                shopListRef!!.setValue(ingredientsObject.toString())
                shopListChanged = true
            }

            outputWriter.close()
        } catch (t: Throwable) {
            showSnackbar("Exception: $t")
        }
    }

    fun scrollToTop() {
        // Jumps to row 0 without animation.
        layoutManager.scrollToPosition(0)
    }

    fun setScrollPosition(position: Int) {
        // Stores the value for getScrollPosition only.
        scrollPosition = position
    }

    fun padToSix(value: String): String {
        // Each of the five checks adds one leading zero while the value is shorter than 6. For
        // example, "7" becomes "000007" and "1234" becomes "001234". Values of six or more
        // characters come back unchanged.
        var value = value

        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        return value
    }

    /**
     * Loads the small webp for a suggestion card at 256 by 256. If that fails, a Storage download
     * URL goes to ThumbnailImageLoader, and a failure of that lookup is recorded in Crashlytics.
     */
    fun loadImage(num: String, image: ImageView) {
        val numRecipe = padToSix(num)
        val storageBucket: String = getText(R.string.imagesHost).toString() + getText(R.string.webpImagesPath).toString()
        val imageUrl = "" + storageBucket + "imagesSmall/img" + numRecipe + ".webp"

        // Returns before any Glide call when the activity is gone.
        if (!isContextAlive(this)) {
            return
        }

        Glide.with(this)
            .load(imageUrl)
            .apply(
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(appContext, R.drawable.placeholder))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256)
            )
            .listener(object : RequestListener<Drawable?> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // fall back to the download URL from Firebase Storage
                    val storageReference =
                        FirebaseStorage.getInstance().reference.child(getString(R.string.storageImagesFolder))
                    val imageRef =
                        storageReference.child("imagesSmall/img$numRecipe.webp")
                    val downloadUrl = imageRef.downloadUrl
                    downloadUrl.addOnSuccessListener {
                        ThumbnailImageLoader(this@RecipeActivity, image).loadImage(it)
                    }
                        .addOnFailureListener { Firebase.crashlytics.recordException(it) }
                    // Returning false lets Glide finish its own failure handling while the
                    // fallback runs.
                    return false
                }
            })
            .into(image)
    }

    override fun onBackPressed() {
        // The AdMob ad wins when both exist. A MAX ad that is not ready is skipped, and the screen
        // closes either way.
        if (interstitialAd != null) {
            interstitialAd!!.show(this)
        } else if (maxInterstitialAd != null) {
            if (maxInterstitialAd!!.isReady) {
                maxInterstitialAd!!.showAd()
            }
        }

        // The result reports the current hide state under "isHide" with RESULT_OK.
        val resultIntent = Intent()
        resultIntent.putExtra("isHide", isHidden)
        setResult(RESULT_OK, resultIntent)

        finish()

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)
        // Portrait is forced unless the allowRotation resource is true.
        if (!resources.getBoolean(R.bool.allowRotation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = ActivityRecipeBinding.inflate(layoutInflater)
        val root: ConstraintLayout = binding.root
        setContentView(root)
        intent.data
        val remoteConfig = Firebase.remoteConfig
        // Remote config values as currently active. Without fetched values the library defaults
        // apply: 0 and false.
        interstitialThreshold = remoteConfig.getLong("numbersOfRecipesToInterstitial")
        isShowIngredients = remoteConfig.getBoolean("isShowIngredients")
        reviewsList = ArrayList()
        checkedStates = HashMap()
        appContext = this
        // A restored bundle takes priority. Otherwise the "numRecipe" extra must hold an ArrayList
        // of Recipe, and element 0 is shown.
        recipe = if (savedInstanceState != null && savedInstanceState.containsKey("recipe")) {
            savedInstanceState.getSerializable("recipe") as ArrayList<Recipe>
        } else {
            intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        }
        // The suggestion draw below needs the shared list, so it is loaded first when empty.
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(appContext).load()
        }
        moreRecipes = ArrayList()
        // Restoring keeps the same four suggestions and their counts across recreation; keys must
        // match onSaveInstanceState, where kolStars is stored as "kolStars".
        if (savedInstanceState != null) {
            // The keys must match onSaveInstanceState, and all three lists must have four entries
            // for the footer.
            moreRecipes = savedInstanceState.getIntegerArrayList("moreRecipes")!!
            kolFeeds = savedInstanceState.getIntegerArrayList("kolFeeds")!!
            kolStars = savedInstanceState.getSerializable("kolStars") as ArrayList<Float>
        } else {
            // Pick four random recipes for the "more recipes" block
            for (i1 in 0 until 4) {
                if (ArrayStore.recipes == null && ArrayStore.recipes.size <= 0) {
                    ArrayStore.recipes = RecipeLoader(this).load()
                    moreRecipes.add((0 until 50).random())
                    kolFeeds.add(0)
                    kolStars.add(0f)
                } else {
                    // These are positions in ArrayStore.recipes, drawn below its size. Picks
                    // are independent, so the same recipe can appear twice.
                    moreRecipes.add((0 until minOf(400, ArrayStore.recipes.size)).random())
                    kolFeeds.add(0)
                    kolStars.add(0f)
                }
            }
        }
        // imageId must be set before every call below. The toolbar hide icon, preferences, tips,
        // shop list and database paths are all keyed by it.
        imageId = padToSix(recipe[0].number.toString())
        // setupToolbar comes before setupRecycler, so its updateHideIcon call sets the icon before
        // any row is drawn.
        setupToolbar()
        ingredientLines.clear()
        loadPreferences()
        loadTips()
        // Parses the lines and builds the adapter. initFirebase follows, because its reviews
        // callback notifies this adapter and its indexing reads the parsed lines.
        setupRecycler()
        initFirebase()
        // Only a fresh start fetches marks. Each slot's count is zeroed first because
        // fetchRecipeMarks uses it as its retry counter.
        if (savedInstanceState == null) {
            for (i in 0 until 4) {
                kolFeeds[i] = 0
                kolStars[i] = 0f
                fetchRecipeMarks(i)
            }
        }
        // Attaches the shop-list read after the adapter exists, since its callback redraws every
        // row.
        loadIngredientsFromDatabase()
        // Ads, including the open counter, are skipped when skipOptionalViews is set.
        if (!resources.getBoolean(R.bool.skipOptionalViews)) {
            loadBannerAd()
        }
    }

    override fun onDestroy() {
        // Detaches the reviews listener so later changes no longer touch this activity's list.
        myRef.removeEventListener(recipeListener)
        // Destroy AdMob Banner Ad
        adView?.destroy()

        // Destroy AppLovin Banner Ad
        maxAdView?.destroy()

        // Detaching the adapter lets the RecyclerView release its rows.
        binding.recyclerView.adapter = null

        super.onDestroy()
    }

    override fun onPause() {
        // Banner refresh stops and Glide requests pause while the screen is hidden; onResume
        // reverses both.
        adView?.pause() // Pause AdMob ad

        maxAdView?.stopAutoRefresh()
        Glide.with(appContext).pauseRequests()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of the first permission in our own request counts; a denial does nothing.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionGranted()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes what onPause paused.
        Glide.with(appContext).resumeRequests()
        adView?.resume()
        maxAdView?.startAutoRefresh()
        // The shared list is reloaded if it was emptied while the screen was away, because the
        // suggestion clicks index into it.
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(appContext).load()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The recipe and all three suggestion lists are saved, so restoration skips
        // fetchRecipeMarks and keeps the same counts.
        outState.putSerializable("recipe", recipe)
        outState.putIntegerArrayList("kolFeeds", kolFeeds)
        outState.putSerializable("kolStars", kolStars)
        outState.putIntegerArrayList("moreRecipes", moreRecipes)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the favourites string from the server is read again each time
        // the screen becomes visible.
        loadFavoritesFromDatabase()
    }

    fun getScrollPosition(): Int {
        // Returns the value last stored by setScrollPosition, or 0 after loadRecipe.
        return scrollPosition
    }

    fun getTipText(): String {
        // Returns the current note text, which is empty when none is saved.
        return tipText
    }

    fun areAllChecked(): Boolean {
        // Reads keys 0 to size - 1, the indexes loadIngredients fills. An empty map counts as all
        // checked.
        val size = checkedStates.size
        var allChecked = true
        for (i in 0 until size) {
            if (!checkedStates[i]!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    fun loadRecipe(index: Int) {
        // The old listener comes off before initFirebase points myRef at the new recipe and
        // attaches a new one.
        myRef.removeEventListener(recipeListener)
        scrollPosition = 0
        reviewsList.clear()
        checkedStates.clear()
        recipe.clear()
        // index is used as a position in ArrayStore.recipes. Callers pass the recipe's own index
        // field, so the two must agree.
        recipe.add(ArrayStore.recipes[index])
        if (ArrayStore.recipes == null || ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(this).load()
        }

        moreRecipes = ArrayList()
        kolFeeds.clear()
        kolStars.clear()

        // New suggestions are drawn the same way as in onCreate, with four entries in each list
        // and counts at 0.
        for (i1 in 0 until 4) {
            if (ArrayStore.recipes == null && ArrayStore.recipes.size <= 0) {
                ArrayStore.recipes = RecipeLoader(this).load()
                moreRecipes.add((0 until 50).random())
                kolFeeds.add(0)
                kolStars.add(0f)
            } else {
                moreRecipes.add((0 until minOf(400, ArrayStore.recipes.size)).random())
                kolFeeds.add(0)
                kolStars.add(0f)
            }
        }

        // Format image ID
        imageId = padToSix(recipe[0].number.toString())

        // Per-recipe state is reset, so loadTips, updateHideIcon and saveShoppingList start from
        // "no entry" rather than the previous recipe's indexes.
        ingredientLines.clear()
        reviewsList.clear()
        extraItems.clear()
        isFavorite = false
        shopListIndex = -1
        tipText = ""
        tipIndex = -1
        hideIndex = -1
        isHidden = false
        marksLoaded = 0
        // Runs the same chain as onCreate for the new imageId. The favourites read comes before
        // setupToolbar here, and database was already set by the first load.
        loadPreferences()
        loadTips()
        setupRecycler()
        loadFavoritesFromDatabase()
        setupToolbar()
        initFirebase()
        loadIngredientsFromDatabase()
        // Every slot is refetched, and the footer is refreshed when all four have settled.
        for (i in 0 until 4) {
            kolFeeds[i] = 0
            kolStars[i] = 0f
            fetchRecipeMarks(i)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates nothing. The share and hide items are found on binding.toolbar's own menu in
        // setupToolbar.
        return true
    }

    companion object {
        /**
         * SRC_ATOP filters in favoriteActive and favoriteInactive. The frame info is ignored, so
         * every frame and layer gets the same colour.
         */
        private fun buildPrimaryFilter(activity: RecipeActivity, source: LottieFrameInfo<ColorFilter?>): ColorFilter = activity.run { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive), PorterDuff.Mode.SRC_ATOP) }
        private fun buildSecondaryFilter(activity: RecipeActivity, source: LottieFrameInfo<ColorFilter?>): ColorFilter = activity.run { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive), PorterDuff.Mode.SRC_ATOP) }

        // Stores the entered tip and refreshes the tip row
        private fun onTipSaveClicked(activity: RecipeActivity, bindingDialog: DialogTipBinding, tipDialog: AlertDialog, view: View) = activity.run {
            // Saving before the row refresh means row 0 rebinds from the stored text and switches
            // between the note and add-note views.
            tipText = bindingDialog.tipEditText.text.toString()
            tipDialog.dismiss()
            saveTipsList()
            adapter.notifyItemChanged(0)
            hideKeyboard()
            logAnalytics("write_tip", "recipe", "write_tip")
        }

        private fun onTipCancelClicked(tipDialog: AlertDialog, activity: RecipeActivity, view: View) = activity.run {
            tipDialog.dismiss()
            // Cancel still calls saveTipsList(), which writes the unchanged tipText.
            saveTipsList()
            adapter.notifyItemChanged(0)
            hideKeyboard()
        }

        @SuppressLint("StaticFieldLeak")
        private var adView: AdView? = null
        fun getAdView(): AdView? {
            return adView
        }

        fun setAdView(adView: AdView?) {
            this.adView = adView
        }

        private fun onShareClicked(activity: RecipeActivity, view: View){
            // Delegates the toolbar share button to shareRecipe.
            activity.shareRecipe()
        }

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
            activity.saveHideList()
            return false
        }

        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }

        @JvmStatic
        fun getBinding(activity: RecipeActivity): ActivityRecipeBinding = activity.binding

        @JvmStatic
        fun getMaxAdView(activity: RecipeActivity): MaxAdView? = activity.maxAdView

        @JvmStatic
        fun getMaxInterstitialAd(activity: RecipeActivity): MaxInterstitialAd? = activity.maxInterstitialAd

        @JvmStatic
        fun isOnline(activity: RecipeActivity, context: Context): Boolean = activity.isOnline(context)

        @JvmStatic
        fun getAppContext(activity: RecipeActivity): Context = activity.appContext
    }

    /**
     * Receives ingredientLines itself, not a copy, so its row count follows later changes to that
     * list. Row types and their bind code are in getItemViewType and onBindViewHolder2.
     */
    inner class RecipeAdapter(
        private val items: ArrayList<String>?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * These three values must differ from each other and from 0, which is the default type of
         * ingredient rows.
         */
        private val headerType = 1
        private val footerType = 2
        private val firstRecipeType = 3

        private fun onTipClick(view: View) {
            // Opens the tip dialog from an existing note.
            showTipDialog()
        }

        private fun onThirdMoreRecipeClick(view: View) {
            val recipes = ArrayStore.recipes
            // Slot 2 in four-card mode is the third card.
            loadRecipe(recipes[moreRecipes[2]].index)
        }

        private fun colorFilterDefault(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            // Filters used by the suggestion hearts: favoriteActive for filled, favoriteInactive
            // for empty.
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun colorFilterDefaultInactive(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Adds the recipe to the wishlist or removes it, and syncs the change
        private fun onThirdMoreFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: MoreRecipesBinding,
            view: View
        ) {
            // The "*" form is rebuilt from favoritesList on every click, so it matches what was
            // stored last. The star after each id stops a match across two chunks. For example,
            // "123456654321" contains "456654", but "123456*654321*" does not.
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            val editor = prefs.edit()
            val recipes = ArrayStore.recipes
            if (favoritesNumbers.element.contains(padToSix(recipes[moreRecipes[2]].number.toString()))) {
                bindMore.favorRecipe3.setSpeed(-4f)
                bindMore.favorRecipe3.playAnimation()
                bindMore.favorRecipe3.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                    colorFilterSecondary(frameInfo)
                }
                // Removes every occurrence of "<id>*", then strips the stars to get the stored
                // form.
                val remaining = (favoritesNumbers.element).replace(
                    padToSix(recipes[moreRecipes[2]].number.toString()) + "*",
                    ""
                )
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")
                favoritesList = updatedFavorites
                editor.putString(favoritesKey, updatedFavorites)
                editor.apply()
                val bundle = Bundle()
                bundle.putString("item_id", "dell_from_wishlist")
                bundle.putString("content_type", "recipe")
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundle)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(updatedFavorites)
                }
                showSnackbar(getText(R.string.recipeDelFromFav) as String)
            } else {
                bindMore.favorRecipe3.setSpeed(4f)
                bindMore.favorRecipe3.playAnimation()
                bindMore.favorRecipe3.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                    colorFilterPrimary(frameInfo)
                }
                val newWishList =
                    (favoritesNumbers.element).replace("*", "") + padToSix(recipes[moreRecipes[2]].number.toString())
                favoritesList = newWishList
                editor.putString(favoritesKey, newWishList)
                editor.apply()
                val bundle = Bundle()
                bundle.putString("item_id", "WISHLIST")
                bundle.putString("item_name", "WISHLIST")
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundle)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newWishList)
                }
                favoritesNumbers.element =
                    "${favoritesNumbers.element}${padToSix(recipes[moreRecipes[2]].number.toString())}*"
                showSnackbar(getText(R.string.recipeAddToFav) as String)
            }
        }

        private fun colorFilterSecondary(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun colorFilterPrimary(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onAddTipClick(view: View) {
            // Opens the tip dialog from the add-note button.
            showTipDialog()
        }

        private fun onFourthMoreRecipeClick(view: View) {
            // Slot 3 in four-card mode is the fourth card.
            val recipes = ArrayStore.recipes
            loadRecipe(recipes[moreRecipes[3]].index)
        }

        private fun colorFilterThird(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Colour filters for the favourite icons of the "more recipes" block
        private fun extraFavoriteTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun firstDefaultTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun firstFavoriteTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun secondDefaultTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun secondFavoriteTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP)
        }

        // Toggles the recipe at moreRecipes[3] in the favourites
        private fun onFourthMoreFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, bindMore: MoreRecipesBinding, view: View) {
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            // favoritesNumbers.element stores each favourite as its padded number followed by "*".
            // The value saved under favoritesKey and sent to favoritesRef has every "*" removed.
            // The other two favourite handlers follow the same rules.
            val editor = prefs.edit()
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()))) {
                bindMore.favorRecipe4.setSpeed(-4f)
                bindMore.favorRecipe4.playAnimation()
                bindMore.favorRecipe4.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()) + "*", "")
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                favoritesList = updatedFavorites
                // apply() writes to disk in the background. Readers of prefs see the new value
                // at once, but it may not be on disk yet.
                editor.putString(favoritesKey, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(updatedFavorites)
                }
                showSnackbar(getText(R.string.recipeDelFromFav) as String)
            } else {
                bindMore.favorRecipe4.setSpeed(4f)
                bindMore.favorRecipe4.playAnimation()
                bindMore.favorRecipe4.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString())
                // favoritesList always gets the same string that is saved, never the in-memory form
                // with "*".
                favoritesList = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newRecipe)
                }
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()) + "*"
                showSnackbar(getText(R.string.recipeAddToFav) as String)
            }
        }

        private fun onFirstRecipeClick(position: Int, view: View) {
            // In two-card mode card n opens slot n on its left; n is 0 or 1.
            loadRecipe(ArrayStore.recipes[moreRecipes[position]].index)
        }

        private fun onReadAllClick(view: View) {
            openFeedbacks()
        }

        // Toggles the recipe at moreRecipes[position] in the favourites
        private fun onFirstFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, position: Int, bindMore: MoreRecipesBinding, view: View) {
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            // The format and the order of steps match onFourthMoreFavoriteClick. Only the animation
            // view and the index differ.
            val editor = prefs.edit()
            // Uses favorRecipe, the left heart of card n, with slot n.
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()))) {
                bindMore.favorRecipe.setSpeed(-4f)
                bindMore.favorRecipe.playAnimation()
                bindMore.favorRecipe.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()) + "*", "")
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                favoritesList = updatedFavorites
                editor.putString(favoritesKey, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(updatedFavorites)
                }
                showSnackbar(getText(R.string.recipeDelFromFav) as String)
            } else {
                bindMore.favorRecipe.setSpeed(4f)
                bindMore.favorRecipe.playAnimation()
                bindMore.favorRecipe.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString())
                favoritesList = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newRecipe)
                }
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()) + "*"
                showSnackbar(getText(R.string.recipeAddToFav) as String)
            }
        }

        private fun onSecondRecipeClick(position: Int, view: View) {
            // The right-hand card item of card n shows slot n + 2.
            loadRecipe(ArrayStore.recipes[moreRecipes[position + 2]].index)
        }

        private fun onMadeClick(holder: RecipeViewHolder, view: View) {
            // Passes row 0's made icon so toggleMade can switch its activated state.
            toggleMade(holder.made)
        }

        // Toggles the recipe at moreRecipes[position + 2] in the favourites
        private fun onSecondFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, position: Int, bindMore: MoreRecipesBinding, view: View) {
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            val editor = prefs.edit()
            // The right heart of card n belongs to slot n + 2, so card 0 controls slot 2 and card
            // 1 controls slot 3.
            val secondPosition = position + 2
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()))) {
                bindMore.favorRecipe2.setSpeed(-4f)
                bindMore.favorRecipe2.playAnimation()
                bindMore.favorRecipe2.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteInactive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()) + "*", "")
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                favoritesList = updatedFavorites
                editor.putString(favoritesKey, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(updatedFavorites)
                }
                showSnackbar(getText(R.string.recipeDelFromFav) as String)
            } else {
                bindMore.favorRecipe2.setSpeed(4f)
                bindMore.favorRecipe2.playAnimation()
                bindMore.favorRecipe2.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.favoriteActive),
                        PorterDuff.Mode.SRC_ATOP)
                }

                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString())
                favoritesList = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newRecipe)
                }
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()) + "*"
                showSnackbar(getText(R.string.recipeAddToFav) as String)
            }
        }

        private fun accentTintFilterA(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun primaryTintFilterB(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onUpClick(view: View) {
            // Scrolls back to row 0 from the footer's up button.
            scrollToTop()
        }

        private fun onCalendarClick(view: View) {
            // Recipe insert, as opposed to the footer's ingredients insert.
            requestRecipeCalendarPermission()
        }

        private fun onCartClick(position: Int, holder: RecipeViewHolder, view: View) {
            // position is the ingredient index, not the row. The icon changes at once, the whole
            // list is saved, and the header row at itemCount - 2 is rebound so its label follows
            // areAllChecked.
            if (checkedStates[position]!!) {
                holder.ingredientImage!!.setImageResource(R.drawable.ic_unchecked)
                checkedStates[position] = false
                showSnackbar(getString(R.string.dellIngInshoppingCart))
                saveShoppingList()
                notifyItemChanged(itemCount - 2)
            }
            else {
                holder.ingredientImage!!.setImageResource(R.drawable.ic_checked)
                checkedStates[position] = true
                showSnackbar(getString(R.string.addIngInshoppingCart))
                saveShoppingList()
                notifyItemChanged(itemCount - 2)
            }
        }

        private fun onFavoriteClick(holder: RecipeViewHolder, view: View) {
            // Passes row 0's heart so toggleFavorite can animate it.
            toggleFavorite(holder.favor)
        }

        private fun primaryTintFilterG(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun accentTintFilterH(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onRatingsClick(view: View) {
            // Opens the full review list from the rating area, which only gets this listener when
            // reviews exist.
            openFeedbacks()
        }

        private fun onCategoryClick(view: View) {
            // Opens the search screen with the recipe's category code as text under "numCategory"
            // and "isVisible" set to false.
            logAnalytics(
                "open_category_from_recipe",
                "category",
                "open_category_from_recipe"
            )
            val intent = Intent(this@RecipeActivity, SearchActivity::class.java)
            // The category list is the search screen filtered by the recipe's category code.
            intent.putExtra("numCategory", recipe[0].category.toString())
            intent.putExtra("isVisible", false)
            startActivity(intent)
        }

        private fun onShoppingCartClick(view: View) {
            // The header row's button toggles all ingredients at once.
            toggleAllChecked()
        }

        private fun onKcalClick(view: View) {
            // Opens the calorie screen from the block inside the directions.
            openKcal()
        }

        private fun onFirstMoreRecipeClick(view: View) {
            // moreRecipes holds positions into ArrayStore.recipes, and loadRecipe is given that recipe's
            // own index, not the position.
            loadRecipe(ArrayStore.recipes[moreRecipes[0]].index)
        }

        private fun primaryTintFilterO(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun accentTintFilterP(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onShareClick(view: View) {
            shareRecipe()
        }

        // Favorites are kept as padded recipe numbers, each followed by "*"
        private fun onFirstMoreFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: MoreRecipesBinding,
            view: View
        ) {
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            val editor = prefs.edit()

            if (favoritesNumbers.element.contains(
                    padToSix(ArrayStore.recipes[moreRecipes[0]].number.toString())
                )
            ) {
                bindMore.favorRecipe.setSpeed(-4f)
                bindMore.favorRecipe.playAnimation()

                bindMore.favorRecipe.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    firstMoreInactiveTint(frameInfo)
                }

                val newFavorites = favoritesNumbers.element.replace(
                    padToSix(ArrayStore.recipes[moreRecipes[0]].number.toString()) + "*",
                    ""
                )
                favoritesNumbers.element = newFavorites

                val favoritesAll = newFavorites.replace("*", "")

                favoritesList = favoritesAll

                editor.putString(favoritesKey, favoritesAll)

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")

                mFirebaseAnalytics.logEvent(
                    "dell_from_wishlist",
                    bundle
                )

                if (favoritesRef != null) {
                    favoritesRef!!.setValue(favoritesAll)
                }
                val fav = getText(R.string.recipeDelFromFav) as String
                showSnackbar(fav)

            } else {

                bindMore.favorRecipe.setSpeed(4f)
                bindMore.favorRecipe.playAnimation()

                bindMore.favorRecipe.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    firstMoreActiveTint(frameInfo)
                }

                val favoriteNumber = favoritesNumbers.element.replace("*", "")

                val newFavorite =
                    favoriteNumber +
                            padToSix(ArrayStore.recipes[moreRecipes[0]].number.toString())

                favoritesList = newFavorite

                editor.putString(
                    favoritesKey,
                    newFavorite
                )

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")

                mFirebaseAnalytics.logEvent(
                    FirebaseAnalytics.Event.ADD_TO_WISHLIST,
                    bundle
                )

                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newFavorite)
                }

                favoritesNumbers.element += padToSix(
                    ArrayStore.recipes[moreRecipes[0]].number.toString()
                ) + "*"

                val fav = getText(R.string.recipeAddToFav) as String
                showSnackbar(fav)
            }
        }

        private fun firstMoreInactiveTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun firstMoreActiveTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onSecondMoreRecipeClick(view: View) {
            // Slot 1 in four-card mode is the second card.
            loadRecipe(ArrayStore.recipes[moreRecipes[1]].index)
        }

        private fun primaryTintFilterV(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun accentTintFilterW(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Favorites are kept as padded recipe numbers, each followed by "*"
        private fun onSecondMoreFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: MoreRecipesBinding,
            view: View
        ) {
            favoritesNumbers.element = favoritesList!!.chunked(6).joinToString("") { "$it*" }
            val editor = prefs.edit()

            // Same toggle as the slot 0 handler, on favorRecipe2 and moreRecipes[1].
            if (favoritesNumbers.element.contains(
                    padToSix(ArrayStore.recipes[moreRecipes[1]].number.toString())
                )
            ) {
                bindMore.favorRecipe2.setSpeed(-4f)
                bindMore.favorRecipe2.playAnimation()

                bindMore.favorRecipe2.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    secondMoreInactiveTint(frameInfo)
                }

                val newFavorites = favoritesNumbers.element.replace(
                    padToSix(ArrayStore.recipes[moreRecipes[1]].number.toString()) + "*",
                    ""
                )
                favoritesNumbers.element = newFavorites

                val favoritesAll = newFavorites.replace("*", "")

                favoritesList = favoritesAll

                editor.putString(favoritesKey, favoritesAll)

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")

                mFirebaseAnalytics.logEvent(
                    "dell_from_wishlist",
                    bundle
                )

                if (favoritesRef != null) {
                    favoritesRef!!.setValue(favoritesAll)
                }
                val fav = getText(R.string.recipeDelFromFav) as String
                showSnackbar(fav)

            } else {

                bindMore.favorRecipe2.setSpeed(4f)
                bindMore.favorRecipe2.playAnimation()

                bindMore.favorRecipe2.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    secondMoreActiveTint(frameInfo)
                }

                val favoriteNumber = favoritesNumbers.element.replace("*", "")

                val newFavorite =
                    favoriteNumber +
                            padToSix(ArrayStore.recipes[moreRecipes[1]].number.toString())

                favoritesList = newFavorite

                editor.putString(
                    favoritesKey,
                    newFavorite
                )

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")

                mFirebaseAnalytics.logEvent(
                    FirebaseAnalytics.Event.ADD_TO_WISHLIST,
                    bundle
                )

                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newFavorite)
                }

                favoritesNumbers.element += padToSix(
                    ArrayStore.recipes[moreRecipes[1]].number.toString()
                ) + "*"

                val fav = getText(R.string.recipeAddToFav) as String
                showSnackbar(fav)
            }
        }

        private fun secondMoreInactiveTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun secondMoreActiveTint(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, R.color.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

  override fun getItemCount(): Int {
   // Three fixed rows plus one per ingredient line. For example, 5 lines give 8 rows, and a null
   // or empty list gives 3.
   return if (items == null)
    3 else if (items.size == 0)
    3 else items.size + 3
  }

  /**
   * Row layout: 0 is the first-recipe row, itemCount - 2 is the header (the all-ingredients
   * toggle), itemCount - 1 is the footer, and every row in between uses the default type. With 7
   * rows, 1..4 are default, 5 is the header and 6 is the footer. With 3 rows there are no default rows.
   */
  override fun getItemViewType(position: Int): Int {
   if (position == 0) {
    return firstRecipeType
   }
   if (position == itemCount - 2) {
    return headerType
   }
   if (position == itemCount - 1) {
    return footerType
   }


   // The default type is 0. headerType, footerType and firstRecipeType must differ from 0 and
   // from each other, or onCreateViewHolder inflates the wrong layout for a row.
   return super.getItemViewType(position)
  }

  /**
   * Inflates the layout that matches the view type. The holder's init then looks up only that
   * layout's views.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
   val layoutInflater = LayoutInflater.from(parent.context)
   return when {
    viewType == headerType -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_header, parent, false), viewType)
    }
    viewType == footerType -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.footer_recipe, parent, false), viewType)
    }
    viewType == firstRecipeType -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_first, parent, false), viewType)
    }
    else -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_ing, parent, false), viewType)
    }
   }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
   // Every holder comes from onCreateViewHolder, so the cast always sees a RecipeViewHolder.
   onBindViewHolder2((holder as RecipeViewHolder?)!!, position)
  }

        fun onBindViewHolder2(holder: RecipeViewHolder, position: Int) {
            // Positions 0, itemCount - 1 and itemCount - 2 are checked in that order, and anything
            // else is an ingredient row.
            when (position) {
                0 -> {
                    holder.title.text = recipeName

                    loadImageWithGlide(
                        imageId,
                        holder.imageRecipe
                    )

                    // Slash-separated numbers. Fields 0 to 3 feed the protein, carbs, fat and kcal
                    // labels rounded to one decimal, and field 4 feeds the portion count. For
                    // example, "12.34/5/6/250/1000" shows 12.3 and a portion count of 3.
                    val nutritionList = recipe[0].nutrition.split("/")

                    if (nutritionList.size > 3) {
                        // 1000 * 0.7 / 200 is 3.5, truncated to 3. Any result below 1 is raised to
                        // 1.
                        var recipeCal = ((nutritionList[4].toFloat() * 0.7) / 200).toInt()

                        if (recipeCal < 1) recipeCal = 1

                        holder.prot.text =
                            String.format(
                                getString(
                                    R.string.protWithValue,
                                    roundUp(nutritionList[0].toFloat(), 1).toString()
                                )
                            )

                        holder.carb.text =
                            String.format(
                                getString(
                                    R.string.carbWithValue,
                                    roundUp(nutritionList[1].toFloat(), 1).toString()
                                )
                            )
                        holder.fat.text =
                            String.format(
                                getString(
                                    R.string.fatWithValue,
                                    roundUp(nutritionList[2].toFloat(), 1).toString()
                                )
                            )

                        holder.kcal.text =
                            String.format(
                                getString(
                                    R.string.kcalWithValue,
                                    roundUp(nutritionList[3].toFloat(), 1).toString()
                                )
                            )

                        holder.portions.text = recipeCal.toString()
                    } else {
                        // Without enough fields, both the nutrition and portion blocks are hidden
                        // instead of showing partial values.
                        holder.kcalLayout.visibility = View.GONE
                        holder.portionLayout.visibility = View.GONE
                    }

                    if (reviewsList.isNotEmpty()) {
                        // The listener is only added when reviews exist; a recycled row keeps any
                        // listener it had before.
                        holder.rateView.setOnClickListener { v -> onRatingsClick(v) }
                    }

                    if (reviewsList.isEmpty()) {
                        holder.buttonRead.visibility = View.GONE
                    } else {
                        holder.buttonRead.visibility = View.VISIBLE
                        holder.buttonRead.setOnClickListener { v -> onReadAllClick(v) }
                    }

                    holder.buttonWrite.setOnClickListener { v -> openWriteReview() }

                    // Views from the previous bind are removed and the no-reviews placeholder is
                    // added. Once any review qualifies, the placeholder is replaced below.
                    holder.reviewsLayout.removeAllViews()

                    // Placeholder shown until reviews with text are added below
                    val emptyView = View.inflate(
                        appContext,
                        R.layout.no_reviews,
                        null
                    )
                    holder.reviewsLayout.addView(emptyView)

                    // Defaults of zero stay on screen when there are no reviews, and are
                    // overwritten below otherwise.
                    holder.rating.setStar(0f)
                    holder.mark.text = "0"
                    holder.kolMarks.text = String.format(this@RecipeActivity.getString(R.string.textMarksWithValue), 0)

                    if (reviewsList.size > 0) {
                        val candidates = ArrayList<Int>()
                        var mark = 0f

                        for (x in 0..<reviewsList.size) {
                            // Each rating is summed. A review becomes a candidate if it has at
                            // least 4 stars and a body of at least three characters.
                            mark += reviewsList[x]["RATING"].toString().toLong().toFloat()

                            if (reviewsList[x]["RATING"].toString().toLong() >= 4
                                && reviewsList[x]["BODY"].toString().length >= 3
                            ) {
                                candidates.add(x)
                            }
                        }

                        val kol = reviewsList.size

                        holder.kol.text = String.format(getString(R.string.kolWithRounds), kol)

                        // Simple mean. For example, ratings 5, 4 and 3 give 4.0, and the label
                        // shows roundUp to one decimal.
                        mark /= kol
                        holder.rating.setStar(mark)
                        holder.mark.text = String.format(roundUp(mark, 1).toString())
                        holder.kolMarks.text = String.format(getString(R.string.textMarksWithValue), kol)

                        // Kept for openWriteReview, which passes these values to the review
                        // screen.
                        this@RecipeActivity.mark = mark
                        reviewKol = kol

                        if (candidates.size > 0) {
                            holder.reviewsLayout.removeAllViews()

                            // Up to two random well-rated reviews with text
                            for (i in 0..1) {
                                if (candidates.size > 0) {
                                    val bindingReview =
                                        ReviewItemBinding.inflate(layoutInflater)
                                    val reviewView = bindingReview.root

                                    // Each pick is removed from the candidates, so the two shown
                                    // reviews are always different.
                                    val j = (0 until candidates.size).random()
                                    val reviewIndex = candidates[j]

                                    candidates.removeAt(j)

                                    bindingReview.reviewName.text = reviewsList[reviewIndex]["NAME"].toString()
                                    bindingReview.reviewBody.text = reviewsList[reviewIndex]["BODY"].toString()
                                    bindingReview.reviewRating.text = reviewsList[reviewIndex]["RATING"].toString()

                                    // Without a network the review view is not added, so the
                                    // layout can end up empty once the placeholder is gone.
                                    if (isOnline(appContext)) {
                                        Glide.with(appContext).load(
                                            reviewsList[reviewIndex]["IMAGE"].toString()
                                        ).apply(
                                            RequestOptions().placeholder(
                                                ContextCompat.getDrawable(
                                                    appContext,
                                                    R.drawable.default_avatar
                                                )
                                            )
                                                .dontAnimate()
                                                .centerCrop()
                                                .circleCrop()
                                                .skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        ).into(bindingReview.reviewImage)

                                        holder.reviewsLayout.addView(reviewView)
                                    }
                                }
                            }
                        }
                    }

                    val noteView: ViewGroup

                    // A saved note shows its text, and tapping it edits. With no note, only the
                    // add button appears.
                    if (tipText.isNotEmpty()) {
                        val noteBinding =
                            NoteBinding.inflate(layoutInflater)
                        noteView = noteBinding.root
                        noteBinding.noteText.setOnClickListener { v -> onTipClick(v) }
                        noteBinding.noteText.text = tipText
                    } else {
                        val noteBinding =
                            AddNoteBinding.inflate(layoutInflater)
                        noteView = noteBinding.root
                        noteBinding.addNoteButton.setOnClickListener { v -> onAddTipClick(v) }
                    }

                    holder.cardTip.removeAllViews()
                    holder.cardTip.addView(noteView)

                    holder.calend.setOnClickListener { v -> onCalendarClick(v) }

                    holder.made.setOnClickListener { v ->
                        onMadeClick(
                            holder,
                            v
                        )
                    }

                    holder.favor.setOnClickListener { v ->
                        onFavoriteClick(
                            holder,
                            v
                        )
                    }

                    // The heart starts at frame 0 and jumps to the end when the recipe is a
                    // favourite, then gets the matching tint.
                    holder.favor.setProgress(0f)

                    if (isInFavorites) {
                        holder.favor.setProgress(1f)
                        holder.favor.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { buildPrimaryFilter(this@RecipeActivity, it) }
                    } else {
                        holder.favor.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { buildSecondaryFilter(this@RecipeActivity, it) }
                    }

                    holder.made.isActivated = isInMyMade

                    holder.authorLayout.visibility = View.GONE

                    // The author block only appears when userId is longer than two characters.
                    if (recipe[0].userId.length > 2) {
                        holder.authorLayout.visibility = View.VISIBLE
                        holder.authorName.text = recipe[0].author
                        holder.authorName.setOnClickListener { v ->
                            openUserRecipesList()
                        }

                        // The author's photo is read from Users/<uid>/photoUrl, and the result
                        // goes to ImageValueListener for this holder.
                        val photoRef: Query = mDatabase.child("Users").child(recipe[0].userId).child("photoUrl")
                        photoRef.keepSynced(true)
                        photoRef.addListenerForSingleValueEvent(ImageValueListener(this@RecipeActivity, holder))
                    }
                    // Categories 100 to 103 map to an image and name resource each. Any positive
                    // code gets the click handler, and zero or below hides the block.
                    if (recipe[0].category > 0) {
                        var categoryUrl = ""

                        when (recipe[0].category) {
                            100 -> {
                                categoryUrl = getString(R.string.imageBreakfast)
                                holder.nameCategory.text =
                                    getString(R.string.breakfast)
                            }

                            101 -> {
                                categoryUrl = getString(R.string.imageSupper)
                                holder.nameCategory.text =
                                    getString(R.string.supper)
                            }

                            102 -> {
                                categoryUrl = getString(R.string.imageLaunch)
                                holder.nameCategory.text =
                                    getString(R.string.launch)
                            }

                            103 -> {
                                categoryUrl = getString(R.string.imageDinner)
                                holder.nameCategory.text = getString(R.string.dinner)
                            }
                        }

                        Glide.with(this@RecipeActivity).load(categoryUrl).into(holder.imageCategory)

                        holder.categoryLayout.setOnClickListener { v ->
                            onCategoryClick(
                                v
                            )
                        }
                    } else {
                        holder.categoryLayout.visibility = View.GONE
                    }
                }

                itemCount - 1 -> {
                    // The footer button starts the ingredients calendar flow, which is separate
                    // from row 0's recipe calendar button.
                    holder.buttonPlanFooter.setOnClickListener { v ->
                        requestIngredientsCalendarPermission()
                    }

                    // Directions are rebuilt on every bind. Each step is numbered from 1.
                    holder.directionLayout.removeAllViews()

                    for (x in 0..<descriptionLines.size) {
                        val directionStep = DirectionItemBinding.inflate(layoutInflater)
                        val stepView = directionStep.root

                        directionStep.stepNumber.text =
                            String.format(this@RecipeActivity.getString(R.string.stepWithNumber), (x + 1).toString())

                        // The step text is everything after the first ". ", so "1. Boil water"
                        // shows "Boil water". If there is no ". ", dotIndex is -1 and the text starts at
                        // index 1.
                        val dotIndex = descriptionLines[x].indexOf(". ")

                        directionStep.stepText.text =
                            String.format(
                                this@RecipeActivity.getString(R.string.stepValue),
                                descriptionLines[x].substring(dotIndex + 2, descriptionLines[x].length)
                            )

                        holder.directionLayout.addView(stepView)

                        if (!resources.getBoolean(R.bool.isTablet)) {
                            // The kcal block goes after the second step, or after the only step
                            // when there is just one. It is never added when isTablet is set.
                            if ((descriptionLines.size < 2) || (x == 1)) {
                                val kcalBinding =
                                    KcalBinding.inflate(layoutInflater)
                                val kcalView = kcalBinding.root
                                kcalBinding.kcalButton.setOnClickListener { v ->
                                    onKcalClick(
                                        v
                                    )
                                }

                                holder.directionLayout.addView(kcalView)
                            }
                        }
                    }

                    // Suggestion cards are rebuilt from scratch on every footer bind, using
                    // moreRecipes, kolFeeds and kolStars as they are now.
                    holder.moreLayout.removeAllViews()

                    var moreView: View

                    // Favorite ids with a "*" after every six-character id
                    val favoritesNumbers = Ref.ObjectRef<String>()
                    favoritesNumbers.element = ""

                    // For example, "000012000345" becomes "000012*000345*", the same star form the
                    // heart handlers rebuild with chunked(6).
                    if (favoritesList != null) {
                        var chunkNumber = favoritesList!!.length / 6
                        favoritesNumbers.element = favoritesList!!
                        // This walks the chunks from last to first. Each insertion then lands
                        // after every chunk still to be handled, so the offsets chunkNumber * 6 - 6 and
                        // chunkNumber * 6 computed from the original length still point at the right
                        // chunk.
                        while (chunkNumber > 0) {
                            favoritesNumbers.element = favoritesNumbers.element.replaceRange(chunkNumber * 6 - 6, chunkNumber * 6,
                                favoritesNumbers.element.substring(chunkNumber * 6 - 6, chunkNumber * 6) + "*"
                            )

                            chunkNumber -= 1
                        }
                    }

                    // When fourMoreRecipes is set, a single card fills four slots from
                    // moreRecipes[0..3]. Otherwise two cards are built with two slots each. Either
                    // way, moreRecipes, kolFeeds and kolStars need at least four entries, and
                    // each slot's index is shared across all three.
                    if (resources.getBoolean(R.bool.fourMoreRecipes)) {

                        val cont: MoreRecipesBinding = MoreRecipesBinding
                            .inflate(layoutInflater)
                        moreView = cont.root

                        // Slot 0 of the single four-slot card. Slots 1 to 3 follow the same steps
                        // with the 2, 3 and 4 views.
                        var recipePosition = moreRecipes[0]
                        loadImage(padToSix(ArrayStore.recipes[recipePosition].number.toString()), cont.imageRecipe)

                        cont.titleRecipe.text = ArrayStore.recipes[recipePosition].title

                        // When isShowIngredients is set, the ingredient lines are shown joined by ", ".
                        // Otherwise only counts are shown: "egg\nmilk\n" splits into "egg", "milk"
                        // and "", the trailing empty line is dropped, and the count is 2.
                        if (isShowIngredients) {
                            cont.descRecipe.text =
                                ArrayStore.recipes[recipePosition].ingredients.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[recipePosition].ingredients
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" +
                                    getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[recipePosition].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe.text =
                                str
                        }

                        cont.cardRecipe.setOnClickListener { v ->
                            onFirstMoreRecipeClick(v)
                        }

                        // In four-slot mode, isTablet hides the favourite toggle on each slot.
                        if (resources.getBoolean(R.bool.isTablet)) {
                            cont.favorRecipe.visibility = View.GONE
                        }
                        cont.favorRecipe.setProgress(0f)
                        if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[recipePosition].number.toString()))) {
                            cont.favorRecipe.setProgress(1f)
                            cont.favorRecipe.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildPrimaryFilter(this@RecipeActivity, it) }
                        } else {
                            cont.favorRecipe.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildSecondaryFilter(this@RecipeActivity, it) }
                        }

                        cont.favorRecipe.setOnClickListener { v ->
                            onFirstMoreFavoriteClick(
                                favoritesNumbers,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe.text = kolFeeds[0].toString()
                        // Whole marks show without a decimal and others with one. For example, 5.0
                        // shows "5" and 4.6667 shows "4.7".
                        if (floor(kolStars[0]) == kolStars[0]) {
                            cont.starsRecipe.text = String.format(
                                roundUp(
                                    kolStars[0], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe.text = String.format(
                                roundUp(
                                    kolStars[0], 1
                                ).toString()
                            )
                        }

                        recipePosition = moreRecipes[1]

                        loadImage(padToSix(ArrayStore.recipes[recipePosition].number.toString()), cont.imageRecipe2)

                        cont.titleRecipe2.text = ArrayStore.recipes[recipePosition].title

                        if (isShowIngredients) {
                            cont.descRecipe2.text =
                                ArrayStore.recipes[recipePosition].ingredients.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[recipePosition].ingredients
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[recipePosition].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe2.text =
                                str
                        }

                        cont.cardRecipe2.setOnClickListener { v ->
                            onSecondMoreRecipeClick(v)
                        }
                        if (resources.getBoolean(R.bool.isTablet)) {
                            cont.favorRecipe2.visibility = View.GONE
                        }
                        cont.favorRecipe2.setProgress(0f)
                        if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[recipePosition].number.toString()))) {
                            cont.favorRecipe2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildPrimaryFilter(this@RecipeActivity, it) }
                            cont.favorRecipe2.setProgress(1f)
                        } else {
                            cont.favorRecipe2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildSecondaryFilter(this@RecipeActivity, it) }
                        }

                        cont.favorRecipe2.setOnClickListener { v ->
                            onSecondMoreFavoriteClick(
                                favoritesNumbers,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe2.text = kolFeeds[1].toString()

                        if (floor(kolStars[1]) == kolStars[1]) {
                            cont.starsRecipe2.text = String.format(
                                roundUp(
                                    kolStars[1], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe2.text = String.format(
                                roundUp(
                                    kolStars[1], 1
                                ).toString()
                            )
                        }

                        recipePosition = moreRecipes[2]

                        // The third and fourth views are nullable in the binding, so they are
                        // forced here, and this mode needs a layout that has them.
                        loadImage(padToSix(ArrayStore.recipes[recipePosition].number.toString()), cont.imageRecipe3!!)
                        cont.titleRecipe3!!.text = ArrayStore.recipes[recipePosition].title

                        if (isShowIngredients) {
                            cont.descRecipe3!!.text =
                                ArrayStore.recipes[recipePosition].ingredients.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[recipePosition].ingredients
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[recipePosition].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe3!!.text =
                                str
                        }

                        cont.cardRecipe3!!.setOnClickListener { v ->
                            onThirdMoreRecipeClick(v)
                        }

                        if (resources.getBoolean(R.bool.isTablet)) {
                            cont.favorRecipe3!!.visibility = View.GONE
                        }
                        cont.favorRecipe3!!.setProgress(0f)
                        if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[recipePosition].number.toString()))) {
                            cont.favorRecipe3.setProgress(1f)
                            cont.favorRecipe3.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildPrimaryFilter(this@RecipeActivity, it) }
                        } else {
                            cont.favorRecipe3.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildSecondaryFilter(this@RecipeActivity, it) }
                        }

                        cont.favorRecipe3.setOnClickListener { v ->
                            onThirdMoreFavoriteClick(
                                favoritesNumbers,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe3!!.text = kolFeeds[2].toString()
                        if (floor(kolStars[2]) == kolStars[2]) {
                            cont.starsRecipe3!!.text = String.format(
                                roundUp(
                                    kolStars[2], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe3!!.text = String.format(
                                roundUp(
                                    kolStars[2], 1
                                ).toString()
                            )
                        }

                        recipePosition = moreRecipes[3]

                        loadImage(padToSix(ArrayStore.recipes[recipePosition].number.toString()), cont.imageRecipe4!!)
                        cont.titleRecipe4!!.text = ArrayStore.recipes[recipePosition].title

                        if (isShowIngredients) {
                            cont.descRecipe4!!.text =
                                ArrayStore.recipes[recipePosition].ingredients.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[recipePosition].ingredients
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[recipePosition].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe4!!.text =
                                str
                        }

                        cont.cardRecipe4!!.setOnClickListener { v ->
                            onFourthMoreRecipeClick(v)
                        }

                        if (resources.getBoolean(R.bool.isTablet)) {
                            cont.favorRecipe4!!.visibility = View.GONE
                        }
                        cont.favorRecipe4!!.setProgress(0f)
                        if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[recipePosition].number.toString()))) {
                            cont.favorRecipe4.setProgress(1f)
                            cont.favorRecipe4.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildPrimaryFilter(this@RecipeActivity, it) }
                        } else {
                            cont.favorRecipe4.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { buildSecondaryFilter(this@RecipeActivity, it) }
                        }

                        cont.favorRecipe4.setOnClickListener { v ->
                            onFourthMoreFavoriteClick(
                                favoritesNumbers,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe4!!.text = kolFeeds[3].toString()
                        if (floor(kolStars[3]) == kolStars[3]) {
                            cont.starsRecipe4!!.text = String.format(
                                roundUp(
                                    kolStars[3], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe4!!.text = String.format(
                                roundUp(
                                    kolStars[3], 1
                                ).toString()
                            )
                        }
                        holder.moreLayout.addView(moreView)
                    } else {
                        // Two cards of two slots each. Card 0 shows slots 0 and 2, card 1 shows
                        // slots 1 and 3, and the click and heart handlers are given n to match.
                        for (n in 0..1) {
                            val cont: MoreRecipesBinding = MoreRecipesBinding
                                .inflate(layoutInflater)
                            moreView = cont.root

                            val recipePosition = moreRecipes[n]

                            loadImage(padToSix(ArrayStore.recipes[recipePosition].number.toString()), cont.imageRecipe)
                            cont.titleRecipe.text = ArrayStore.recipes[recipePosition].title

                            if (isShowIngredients) {
                                cont.descRecipe.text =
                                    ArrayStore.recipes[recipePosition].ingredients.replace("\n", ", ")
                            } else {
                                val str = getString(R.string.textIngredients) + " " +
                                        ArrayStore.recipes[recipePosition].ingredients
                                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                        "\n" +
                                        getString(R.string.textSteps) + " " +
                                        ArrayStore.recipes[recipePosition].directions
                                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                                cont.descRecipe.text =
                                    str
                            }

                            cont.cardRecipe.setOnClickListener { v ->
                                onFirstRecipeClick(
                                    n,
                                    v
                                )
                            }

                            // Unlike four-slot mode, this mode never hides the hearts on tablets.
                            cont.favorRecipe.setProgress(0f)
                            if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[recipePosition].number.toString()))) {
                                cont.favorRecipe.setProgress(1f)
                                cont.favorRecipe.addValueCallback(
                                    KeyPath("**"),
                                    LottieProperty.COLOR_FILTER
                                ) { buildPrimaryFilter(this@RecipeActivity, it) }
                            } else {
                                cont.favorRecipe.addValueCallback(
                                    KeyPath("**"),
                                    LottieProperty.COLOR_FILTER
                                ) { buildSecondaryFilter(this@RecipeActivity, it) }
                            }

                            cont.favorRecipe.setOnClickListener { v ->
                                onFirstFavoriteClick(
                                    favoritesNumbers,
                                    n,
                                    cont,
                                    v
                                )
                            }
                            cont.kolRecipe.text = kolFeeds[n].toString()
                            if (floor(kolStars[n]) == kolStars[n]) {
                                cont.starsRecipe.text = String.format(
                                    roundUp(
                                        kolStars[n], 0
                                    ).toString()
                                )
                            } else {
                                cont.starsRecipe.text = String.format(
                                    roundUp(
                                        kolStars[n], 1
                                    ).toString()
                                )
                            }

                            val rightRecipePosition = moreRecipes[n + 2]

                            loadImage(padToSix(ArrayStore.recipes[rightRecipePosition].number.toString()), cont.imageRecipe2)
                            cont.titleRecipe2.text = ArrayStore.recipes[rightRecipePosition].title

                            if (isShowIngredients) {
                                cont.descRecipe2.text =
                                    ArrayStore.recipes[rightRecipePosition].ingredients.replace("\n", ", ")
                            } else {
                                val str = getString(R.string.textIngredients) + " " +
                                        ArrayStore.recipes[rightRecipePosition].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                        "\n" + getString(R.string.textSteps) + " " +
                                        ArrayStore.recipes[rightRecipePosition].directions.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                                cont.descRecipe2.text =
                                    str
                            }

                            cont.cardRecipe2.setOnClickListener { v ->
                                onSecondRecipeClick(
                                    n,
                                    v
                                )
                            }

                            cont.favorRecipe2.setProgress(0f)
                            if ((favoritesNumbers.element).contains(padToSix(ArrayStore.recipes[rightRecipePosition].number.toString()))) {
                                cont.favorRecipe2.setProgress(1f)
                                cont.favorRecipe2.addValueCallback(
                                    KeyPath("**"),
                                    LottieProperty.COLOR_FILTER
                                ) { buildPrimaryFilter(this@RecipeActivity, it) }
                            } else {
                                cont.favorRecipe2.addValueCallback(
                                    KeyPath("**"),
                                    LottieProperty.COLOR_FILTER
                                ) { buildSecondaryFilter(this@RecipeActivity, it) }
                            }

                            cont.favorRecipe2.setOnClickListener { v ->
                                onSecondFavoriteClick(
                                    favoritesNumbers,
                                    n,
                                    cont,
                                    v
                                )
                            }
                            cont.kolRecipe2.text = kolFeeds[n + 2].toString()
                            if (floor(kolStars[n + 2]) == kolStars[n + 2]) {
                                cont.starsRecipe2.text = String.format(
                                    roundUp(
                                        kolStars[n + 2], 0
                                    ).toString()
                                )
                            } else {
                                cont.starsRecipe2.text = String.format(
                                    roundUp(
                                        kolStars[n + 2], 1
                                    ).toString()
                                )
                            }

                            holder.moreLayout.addView(moreView)
                        }
                    }

                    holder.buttonUp.setOnClickListener { v ->
                        onUpClick(
                            v
                        )
                    }
                }

                itemCount - 2 -> {
                    // The header button toggles every ingredient, and its label is recomputed on
                    // each bind.
                    holder.buttonAll.setOnClickListener { v ->
                        onShoppingCartClick(
                            v
                        )
                    }

                    // The toggle label follows areAllChecked(): collapse when everything is shown,
                    // expand otherwise.
                    if (areAllChecked()) {
                        holder.buttonAll.text = getText(R.string.collapse)
                    } else {
                        holder.buttonAll.text = getText(R.string.expand)
                    }
                }

                else -> {
                    // Row 1 is ingredient 0. The same n indexes items, checkedStates and the click
                    // handler.
                    val n = position - 1
                    holder.ingredientText!!.text = items!![n]

                    if (!checkedStates[n]!!) {
                        holder.ingredientImage!!.setImageResource(R.drawable.ic_unchecked)
                    } else {
                        holder.ingredientImage!!.setImageResource(R.drawable.ic_checked)
                    }

                    // The whole row is the click target, not only the check icon.
                    holder.itemView.setOnClickListener { v ->
                        onCartClick(
                            n,
                            holder,
                            v
                        )
                    }
                }
            }
        }

  /**
   * Assigns only the views of its own layout. Reading a lateinit from another type's layout
   * throws, and the ingredient views stay null outside ingredient rows.
   */
  inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
   // header
   lateinit var buttonAll: TextView

   // recipe_ing
   var ingredientText: TextView? = null
    /**
     * Readable from the adapter but only assigned in init.
     */
    private set
   var ingredientImage: ImageView? = null
    private set

   // footer
   lateinit var buttonPlanFooter: TextView
   lateinit var moreLayout: LinearLayout
   lateinit var buttonUp: Button
   lateinit var directionLayout: LinearLayout

   // recipe first
   lateinit var nameCategory: TextView
   lateinit var imageCategory: ImageView
   lateinit var title: TextView
   lateinit var imageRecipe: ImageView
   lateinit var prot: TextView
   lateinit var fat: TextView
   lateinit var carb: TextView
   lateinit var kcal: TextView
   lateinit var kol: TextView
   lateinit var mark: TextView
   lateinit var rating: RatingBar
   lateinit var calend: TextView
   lateinit var made: TextView
   lateinit var favor: LottieAnimationView
   lateinit var authorPhoto: ImageView
   lateinit var authorName: TextView
   lateinit var authorLayout: RelativeLayout
   lateinit var buttonRead: TextView
   lateinit var buttonWrite: Button
   lateinit var kolMarks: TextView
   lateinit var reviewsLayout:LinearLayout
   lateinit var rateView: RelativeLayout
   lateinit var kcalLayout: ConstraintLayout
   lateinit var cardTip: LinearLayout
   lateinit var categoryLayout: CardView
   lateinit var portions: TextView
   lateinit var portionLayout: ConstraintLayout

   /**
    * The branch must match onCreateViewHolder's choice of layout, or findViewById returns null for
    * the missing ids.
    */
   init {
    when {
     viewType == firstRecipeType -> {
      title = view.findViewById(R.id.textTitle)
      imageRecipe = view.findViewById(R.id.imageRecipe)
      prot = view.findViewById(R.id.textProt)
      fat = view.findViewById(R.id.textFat)
      carb = view.findViewById(R.id.textCarb)
      kcal = view.findViewById(R.id.textKcal)
       kcalLayout = view.findViewById(R.id.kcalLayout)
       portions = view.findViewById(R.id.kolPortion)
       portionLayout = view.findViewById(R.id.portionLayout)
       mark = view.findViewById(R.id.textMark)
      kol = view.findViewById(R.id.textKol)
      rating = view.findViewById(R.id.ratingBar)
       rateView = view.findViewById(R.id.rateLayout)
      calend = view.findViewById(R.id.textCalendar)
      made = view.findViewById(R.id.textMade)
      favor = view.findViewById(R.id.buttonFavor)
      authorPhoto = view.findViewById(R.id.photoUser)
      authorName = view.findViewById(R.id.nameUser)
      authorLayout = view.findViewById(R.id.authorLayout)
      buttonRead = view.findViewById(R.id.buttonReadAll)
      buttonWrite = view.findViewById(R.id.addLayout)
      kolMarks = view.findViewById(R.id.textMarks)
      reviewsLayout = view.findViewById(R.id.reviewsLayout)
     imageCategory = view.findViewById(R.id.imageCategory)
      nameCategory = view.findViewById(R.id.nameCategory)
      categoryLayout = view.findViewById(R.id.categoryLayout)
      cardTip = view.findViewById(R.id.cardAddTip)
    }
     viewType == footerType -> {
      buttonPlanFooter = view.findViewById(R.id.buttonPlanFooter)
      directionLayout = view.findViewById(R.id.directionsLayout)
      moreLayout = view.findViewById(R.id.moreLayout)
      buttonUp = view.findViewById(R.id.buttonUp)
    }
     viewType == headerType -> {
      buttonAll = view.findViewById(R.id.buttonAll)
    }
    else -> {
      ingredientText = view.findViewById(R.id.textIngredient)
      ingredientImage = view.findViewById(R.id.imageIngredient)
    }
    }
   }

  }

 }
}
