package com.seltaria.healthyrecipes

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.safedk.android.utils.Logger
import app.signin.BoolRes
import app.signin.ColorRes
import app.signin.RecipeLoader
import core.Recipes
import app.signin.StringRes
import databinding.AnimationHolder
import databinding.FavoritesManager
import listeners.RecipeListener
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

class RecipeActivity : AppCompatActivity() {
    private lateinit var recipeListener: RecipeListener
    private var interstitialAd: InterstitialAd? = null
    private var maxAdView: MaxAdView? = null
    private lateinit var recipe: ArrayList<Recipes>
    private lateinit var auth: FirebaseAuth
    private lateinit var reviewsList: ArrayList<Any>
    private var isFavorite: Boolean = false
    private lateinit var moreRecipes: ArrayList<Int>
    private var interstitialThreshold = 0L
    private var scrollPosition = 0
    private lateinit var appContext: Context
    private var isShowIngredients = false
    private lateinit var binding: FavoritesManager
    private lateinit var myRef: DatabaseReference
    private val permissionRequestCode: Int
    private val ingredientLines = ArrayList<Any>()
    private val extraItems = ArrayList<Any>()
    private lateinit var imageId: String
    private var selectedIndex = 0
    private var checkedStates: HashMap<Int, Boolean> = HashMap()
    private var favoriteList = ArrayList<Float>()
    private var kolFeeds = ArrayList<Int>()
    private var tipText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)
        // Portrait is locked unless the boolean resource allows landscape.
        if (!resources.getBoolean(BoolRes.landscapeAllowed)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = FavoritesManager.inflate(layoutInflater)
        val root: ConstraintLayout = binding.root
        setContentView(root)
        intent.data
        val remoteConfig = Firebase.remoteConfig
        interstitialThreshold = remoteConfig.getLong("numbersOfRecipesToInterstitial")
        isShowIngredients = remoteConfig.getBoolean("isShowIngredients")
        reviewsList = ArrayList()
        checkedStates = HashMap()
        appContext = this
        // A saved list wins over the intent extra, so a recreated screen shows the recipe last
        // loaded by loadRecipe rather than the one first opened.
        recipe = if (savedInstanceState != null && savedInstanceState.containsKey("recipe")) {
            savedInstanceState.getSerializable("recipe") as ArrayList<Recipes>
        } else {
            intent.getSerializableExtra("numRecipe") as ArrayList<Recipes>
        }
        // Loaded here because the random positions below are used to index into it.
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(appContext).load()
        }
        moreRecipes = ArrayList()
        // Restoring keeps the same four suggestions and their counts across recreation; keys must
        // match onSaveInstanceState, where favoriteList is stored as "kolStars".
        if (savedInstanceState != null) {
            moreRecipes = savedInstanceState.getIntegerArrayList("moreRecipes")!!
            kolFeeds = savedInstanceState.getIntegerArrayList("kolFeeds")!!
            favoriteList = savedInstanceState.getSerializable("kolStars") as ArrayList<Float>
        } else {
            // Pick four random recipes for the "more recipes" block
            for (i1 in 0 until 4) {
                if (ArrayStore.recipes == null && ArrayStore.recipes.size <= 0) {
                    ArrayStore.recipes = RecipeLoader(this).load()
                    moreRecipes.add((0 until 50).random())
                    kolFeeds.add(0)
                    favoriteList.add(0f)
                } else {
                    // These are positions in ArrayStore.recipes, so the store must hold at least
                    // 400 entries for the lookups in openSecondRecipe and openThirdRecipe. Picks
                    // are independent, so the same recipe can appear twice.
                    moreRecipes.add((0 until 400).random())
                    kolFeeds.add(0)
                    favoriteList.add(0f)
                }
            }
        }
        imageId = padToSix(recipe[0].id.toString())
        setupToolbar()
        ingredientLines.clear()
        loadPreferences()
        loadTips()
        setupRecycler()
        initFirebase()
        // On restore the counts come from the bundle, so they are neither reset nor fetched again.
        if (savedInstanceState == null) {
            for (i in 0 until 4) {
                // Both lists already hold four entries here; assigning by index would throw on a
                // shorter list.
                kolFeeds[i] = 0
                favoriteList[i] = 0f
                fetchRecipeMarks(i)
            }
        }
        loadIngredientsFromDatabase()
        if (!resources.getBoolean(BoolRes.skipOptionalViews)) {
            initOptionalViews()
        }
    }

    override fun onDestroy() {
        // myRef and recipeListener are lateinit and read here, so both must be assigned before
        // destruction or this throws.
        myRef.removeEventListener(recipeListener)
        // Destroy AdMob Banner Ad
        getAdView()?.destroy()

        // Destroy AppLovin Banner Ad
        maxAdView?.destroy()

        // Dropping the adapter releases the inner RecipeAdapter, which holds a reference to this
        // activity.
        binding.recipeList.adapter = null

        super.onDestroy()
    }

    override fun onPause() {
        getAdView()?.pause() // Pause AdMob ad

        // Stopped here and restarted in onResume, so the banner does not refresh while the screen
        // is hidden.
        maxAdView?.stopAutoRefresh()
        // Paired with resumeRequests in onResume.
        Glide.with(appContext).pauseRequests()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, so each request is expected to ask for a single
        // permission.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionGranted()
        }
    }

    override fun onResume() {
        super.onResume()
        Glide.with(appContext).resumeRequests()
        getAdView()?.resume()
        maxAdView?.startAutoRefresh()
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(appContext).load()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("recipe", recipe)
        outState.putIntegerArrayList("kolFeeds", kolFeeds)
        outState.putSerializable("kolStars", favoriteList)
        outState.putIntegerArrayList("moreRecipes", moreRecipes)
    }

    override fun onStart() {
        super.onStart()
        loadFavoritesFromDatabase()
    }

    fun getScrollPosition(): Int {
        return scrollPosition
    }

    fun getTipText(): String {
        return tipText
    }

    fun areAllChecked(): Boolean {
        val size = checkedStates.size
        var allChecked = true
        for (i in 0 until size) {
            // Keys are read as 0 until size, so they must run without gaps from 0; a missing key
            // gives null and !! throws. An empty map counts as all checked.
            if (!checkedStates[i]!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    fun loadRecipe(index: Int) {
        // Detached first so updates for the previous recipe stop before the new one is loaded.
        myRef.removeEventListener(recipeListener)
        scrollPosition = 0
        reviewsList.clear()
        checkedStates.clear()
        // recipe is cleared and refilled, so recipe[0] is always the recipe on screen.
        recipe.clear()
        recipe.add(ArrayStore.recipes[index])
        if (ArrayStore.recipes == null || ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(this).load()
        }

        moreRecipes = ArrayList()
        kolFeeds.clear()
        favoriteList.clear()

        for (i1 in 0 until 4) {
            if (ArrayStore.recipes == null && ArrayStore.recipes.size <= 0) {
                ArrayStore.recipes = RecipeLoader(this).load()
                moreRecipes.add((0 until 50).random())
                kolFeeds.add(0)
                favoriteList.add(0f)
            } else {
                moreRecipes.add((0 until 400).random())
                kolFeeds.add(0)
                favoriteList.add(0f)
            }
        }

        // Format image ID
        imageId = padToSix(recipe[0].id.toString())

        ingredientLines.clear()
        reviewsList.clear()
        extraItems.clear()
        isFavorite = false
        selectedIndex = -1
        tipText = ""
        loadPreferences()
        loadTips()
        setupRecycler()
        loadFavoritesFromDatabase()
        setupToolbar()
        initFirebase()
        loadIngredientsFromDatabase()
        for (i in 0 until 4) {
            kolFeeds[i] = 0
            favoriteList[i] = 0f
            fetchRecipeMarks(i)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    companion object {
        /**
         * Kept in the companion, so one banner reference is shared by every instance and outlives
         * any single activity.
         */
        private var adView: AdView? = null

        fun getAdView(): AdView? {
            return adView
        }

        fun setAdView(view: AdView?) {
            adView = view
        }

        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is dropped silently, after the log line has already been written.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    inner class RecipeAdapter(
        private val items: ArrayList<Recipes>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val headerType = 1
        private val footerCount = 2
        private val firstRecipeType = 3

        private fun onRefreshTap(view: View) {
            showTipDialog()
        }

        private fun openSecondRecipe(view: View) {
            val recipes = ArrayStore.recipes
            // moreRecipes[2] is a position in ArrayStore.recipes; loadRecipe receives that
            // recipe's own index field.
            loadRecipe(recipes[moreRecipes[2]].index)
        }

        private fun colorFilterDefault(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun colorFilterDefaultInactive(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Adds the recipe to the wishlist or removes it, and syncs the change
        private fun onFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: AnimationHolder,
            view: View
        ) {
            val editor = mSettings.edit()
            val recipes = ArrayStore.recipes
            // favoritesNumbers holds padded ids each followed by "*", while preferences and the
            // database get the same ids with every "*" stripped. Removing A from "A*B*" keeps "B*"
            // here and stores "B".
            if ((favoritesNumbers.element as CharSequence).contains(padToSix(recipes[moreRecipes[2]].id.toString()))) {
                // A negative speed plays the animation in reverse for removal.
                bindMore.favoriteAnimation.setSpeed(-4f)
                bindMore.favoriteAnimation.w()
                // KeyPath("**") matches every layer, so the whole animation is tinted.
                bindMore.favoriteAnimation.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                    colorFilterSecondary(frameInfo)
                }
                val newWishList = (favoritesNumbers.element).replace(
                    padToSix(recipes[moreRecipes[2]].id.toString()) + "*",
                    ""
                )
                favoritesNumbers.element = newWishList
                val newWishList2 = newWishList.replace("*", "")
                wishList = newWishList2
                editor.putString(favoritesKey, newWishList2)
                editor.apply()
                val bundle = Bundle()
                bundle.putString("item_id", "dell_from_wishlist")
                bundle.putString("content_type", "recipe")
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundle)
                // Preferences are always updated; the database copy only when a reference exists.
                if (favoritesRef != null) {
                    favoritesRef!!.setValue(newWishList2)
                }
                // getText returns a CharSequence, so the resource must be unstyled text or this
                // cast throws.
                invokeLogError(getText(StringRes.removedFromFavorites) as String)
            } else {
                bindMore.favoriteAnimation.setSpeed(4f)
                bindMore.favoriteAnimation.w()
                bindMore.favoriteAnimation.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                    colorFilterPrimary(frameInfo)
                }
                // The stored value is the existing ids without separators plus the new id; the "*"
                // separator is appended only to the in-memory copy below.
                val newWishList =
                    (favoritesNumbers.element).replace("*", "") + padToSix(recipes[moreRecipes[2]].id.toString())
                wishList = newWishList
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
                    "${favoritesNumbers.element}${padToSix(recipes[moreRecipes[2]].id.toString())}*"
                invokeLogError(getText(StringRes.addedToFavorites) as String)
            }
        }

        private fun colorFilterSecondary(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.favoriteInactive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun colorFilterPrimary(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onRefreshTapLower(view: View) {
            showTipDialog()
        }

        private fun openThirdRecipe(view: View) {
            val recipes = ArrayStore.recipes
            loadRecipe(recipes[moreRecipes[3]].index)
        }

        private fun colorFilterThird(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.favoriteActive),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}
