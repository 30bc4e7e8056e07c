/*
 * Shows a searchable list of recipes, optionally narrowed to the category passed in the intent.
 * onCreate reads that category and any saved query, sets up the banner, toolbar and search view,
 * and reads the hidden recipe numbers. It then builds recipeList on a background coroutine and,
 * back on the main thread, creates RecipeAdapter and the sort dropdown. The adapter keeps the same
 * list instance as recipeList, so typing refilters it in place through filterRecipes, and the sort
 * methods rewrite it in place; each then calls notifyDataSetChanged. Rows show live ratings from
 * Firebase, and every thirteenth position is an ad slot that tries an AdMob native ad and falls
 * back to AppLovin MAX.
 */
package com.seltaria.healthyrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import app.signin.HidesLoader
import app.signin.Recipe
import app.signin.RecipeImageLoader
import app.signin.RecipeLoader

import com.seltaria.healthyrecipes.databinding.SearchBinding
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException

class SearchActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate before setupSearchView and the list job, both of which
     * dereference it with !!.
     */
    var context: Context? = null
        private set
    /**
     * Set only when the menu has searchItem; onRecipeClick dereferences it with !!.
     */
    private var searchView: SearchView? = null

    /**
     * Only one banner is live at a time: the AdMob view first, then a MAX view created only after
     * the AdMob load fails, which also nulls this field. The lifecycle methods act on whichever
     * one is non-null.
     */
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null

    /**
     * Assigned in onCreate before the list job starts, so it is set by the time any row is bound.
     */
    private lateinit var mDatabase: DatabaseReference

    /**
     * Keys of each row map. NUMBER holds the recipe number as a String, TITLE the title, and
     * NUMARRAY the value used to look the recipe up in ArrayStore.recipes. The comparators and the
     * adapter read the same literals directly.
     */
    private var keyNumber = "NUMBER"
    private val keyTitle = "TITLE"
    private val keyNumArray = "NUMARRAY"

    /**
     * Holds the "premium" preferences file, which isPremium reassigns on every call.
     */
    private var prefs: SharedPreferences? = null
    private val premiumPrefsName = "premium"
    private val numbersPrefKey = "numbers"

    var adapter: RecipeAdapter? = null
        private set
    /**
     * Null until loadRecipeList runs. After setupRecyclerView this exact instance is shared with
     * the adapter, so it must be cleared and refilled rather than replaced.
     */
    private var recipeList: ArrayList<HashMap<String, Any>>? = null

    /**
     * Taken from the intent extra "numCategory"; empty means all categories. A recipe matches when
     * its category is at least 99 and equals this text, or when its categoryName's text equals it.
     * For example, "100" can match category 100, while "3" can match only through categoryName.
     */
    private var numCategory = ""
    /**
     * Current search text. onSaveInstanceState stores it under "findText", and restoreQuery reads
     * it back after recreation.
     */
    private var query = ""

    /**
     * Hidden recipe numbers in six-digit padded form. They are compared against padNumber of each
     * recipe number, so unpadded entries would hide nothing.
     */
    private val hiddenNumbers = ArrayList<String>()

    /**
     * Uses the same values as the dropdown positions: 0 number ascending, 1 number descending, 2
     * title ascending, 3 title descending.
     */
    private var sortMode = 0

    /**
     * Read once in onCreate from Remote Config, before any ad slot can be bound.
     */
    private var nativeAdsEnabled: Boolean = false
    // The list build that onCreate starts; onDestroy cancels it, so it touches no views after.
    private var listJob: Job? = null
    private lateinit var binding: SearchBinding

    /**
     * All four sort methods follow the same pattern. sortedWith returns a new list, and its
     * contents are written back into recipeList so the adapter's reference stays valid.
     * notifyDataSetChanged is skipped while the adapter is null, as happens when filterRecipes
     * runs on the background thread.
     */
    private fun sortByTitleDesc() {
        val sortedList = ArrayList<HashMap<String, Any>>()
        // sortedWith is stable, so rows with equal titles keep their current relative order.
        sortedList.addAll(recipeList!!.sortedWith(TitleDescComparator()))
        recipeList!!.clear()
        recipeList!!.addAll(sortedList)
        adapter?.notifyDataSetChanged()
    }

    private fun sortByNumberDesc() {
        val sortedList = ArrayList<HashMap<String, Any>>()
        sortedList.addAll(recipeList!!.sortedWith(NumberDescComparator()))
        recipeList!!.clear()
        recipeList!!.addAll(sortedList)
        adapter?.notifyDataSetChanged()
    }

    private fun sortByNumberAsc() {
        val sortedList = ArrayList<HashMap<String, Any>>()
        sortedList.addAll(recipeList!!.sortedWith(NumberAscComparator()))
        recipeList!!.clear()
        recipeList!!.addAll(sortedList)
        adapter?.notifyDataSetChanged()
    }

    private fun sortByTitleAsc() {
        val sortedList = ArrayList<HashMap<String, Any>>()
        sortedList.addAll(recipeList!!.sortedWith(TitleAscComparator()))
        recipeList!!.clear()
        recipeList!!.addAll(sortedList)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Treats the "numbers" value in the "reward" preferences as a millisecond timestamp. The
     * reward is active while less than one day has passed since then. For example, 23 hours is
     * 82,800,000 ms, which is below 86,400,000, so the result is true; at 25 hours it is false.
     */
    private fun isRewardActive(): Boolean {
        val currentTime = System.currentTimeMillis()
        val rewardPrefs =
            getSharedPreferences("reward", Context.MODE_PRIVATE)
        val storedTime = if (rewardPrefs.contains("numbers")) {
            rewardPrefs.getString("numbers", "")
        } else ""
        // Values of one character or fewer count as no reward. Because && short-circuits, toLong
        // only runs on longer values and throws if they are not numeric.
        return storedTime!!.length > 1 && currentTime - storedTime.toLong() < TimeUnit.DAYS.toMillis(
            1
        )
    }

    /**
     * Does nothing when the menu has no searchItem. The item is expanded at once, so the screen
     * opens with the search box active.
     */
    private fun setupSearchView() {
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val item = binding.menuBar.menu.findItem(R.id.searchItem)

        if (item != null) {
            item.expandActionView()
            searchView = item.actionView as SearchView
            searchView!!.setIconifiedByDefault(true)
            searchView!!.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.searchBackground
                )
            )

            val searchEditText =
                searchView!!.findViewById<View>(androidx.appcompat.R.id.search_src_text) as SearchView.SearchAutoComplete
            searchEditText.setHintTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.hintTextColor
                )
            )
            searchEditText.setTextColor(ContextCompat.getColor(context!!, R.color.textColor))
            searchEditText.setTextSize(16f)
            searchView!!.setQueryHint(getText(R.string.searchHint))

            val searchPlate = searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate)
            searchPlate.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.searchBackground
                )
            )

            searchView!!.maxWidth = Int.MAX_VALUE
            searchEditText.typeface =
                ResourcesCompat.getFont(context!!, R.font.search)

            // This runs before the text listener is attached, so it triggers no filtering; the
            // restored query is applied by the list build instead.
            if (query.isNotEmpty()) searchView!!.setQuery(query, false)

            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    return false
                }

                // Returning false blocks the collapse. Collapsing (the toolbar back arrow) leaves
                // the screen through onBackPressed instead.
                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                    onBackPressed()
                    return false
                }
            })

            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // The query is recorded even before the list exists, so it survives rotation and
                // is applied when the list is first shown.
                override fun onQueryTextChange(newText: String): Boolean {
                    query = newText
                    // Until the list is shown it is still being built off the main thread; the
                    // query is applied once it is shown.
                    if (adapter == null) return false
                    filterRecipes(newText)
                    adapter!!.notifyDataSetChanged()
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }
            })

            // Returning false from onQueryTextSubmit leaves a submit to the SearchView's default
            // handling, which uses this searchable info.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width to use for the ad width.
        val display = resources.displayMetrics

        val adWidthPixels = display.widthPixels

        val density = display.density

        // Converts pixels to dp for the adaptive size. For example, 1080 px at density 2.625 gives
        // 411.4, truncated to 411 dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this, adWidth
        )
    }

    /**
     * The banner is skipped for premium or reward users. The AdMob view is added to adContainer at
     * once and is only pinned to the container's bottom, left and right edges once it loads.
     */
    private fun setupBannerAd() {
        if (!isPremium()) {
            adView = AdView(this)
            adView!!.id = View.generateViewId()
            binding.adContainer.addView(adView)
            adView!!.adUnitId = getString(R.string.admob_banner_id)
            adView!!.setAdSize(getAdSize())
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)

            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    val set = ConstraintSet()
                    set.clone(binding.adContainer)
                    set.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                    set.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                    set.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                    set.applyTo(binding.adContainer)
                    adView!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.searchBackground
                        )
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Removing the failed view and nulling adView means onPause, onResume and
                    // onDestroy act only on the MAX banner from here on.
                    binding.adContainer.removeView(adView)
                    adView = null

                    maxAdView = MaxAdView(getString(R.string.max_banner_id), context)
                    maxAdView!!.id = View.generateViewId()
                    val heightPx = resources.getDimensionPixelSize(R.dimen.applovin_banner_height)

                    maxAdView?.layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            heightPx
                        )
                    maxAdView!!.setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.searchBackground
                        )
                    )

                    binding.adContainer.addView(maxAdView)
                    // Pins the MAX banner to the container's bottom, left and right edges, the
                    // same way as the AdMob banner on success.
                    val set = ConstraintSet()
                    set.clone(binding.adContainer)
                    set.connect(maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                    set.connect(maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                    set.connect(maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                    set.applyTo(binding.adContainer)

                    // Load the ad.
                    maxAdView!!.loadAd()

                    super.onAdFailedToLoad(adError)
                }
            })
        }
    }

    /**
     * Fills the recipe-row-shaped ad layout from the NativeAd. Headline goes to recipeTitle, body
     * to adBody, the icon (or else the first image) to recipeImage, and the call to action to
     * textKol. Each view is registered on the NativeAdView so taps count against the ad. With a
     * positive star rating, the call to action is placed after the rating text; otherwise it is
     * aligned with the body's start.
     */
    private fun fillNativeAdView(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val titleTextView: TextView =
            nativeAdView.findViewById<View>(R.id.recipeTitle) as TextView
        titleTextView.text = nativeAd.headline
        nativeAdView.headlineView = titleTextView
        val descriptionTextView: TextView =
            nativeAdView.findViewById<View>(R.id.adBody) as TextView
        descriptionTextView.text = nativeAd.body
        nativeAdView.bodyView = descriptionTextView
        // With neither an icon nor images, recipeImage keeps what it had; onBindViewHolder clears
        // it before each load.
        if (nativeAd.icon != null) {
            val productImg: ImageView =
                nativeAdView.findViewById<View>(R.id.recipeImage) as ImageView
            productImg.setImageDrawable(nativeAd.icon!!.drawable)
            nativeAdView.iconView = productImg
        } else if (nativeAd.images.size > 0) {
            val productImg: ImageView =
                nativeAdView.findViewById<View>(R.id.recipeImage) as ImageView
            productImg.setImageDrawable(nativeAd.images[0].drawable)
            nativeAdView.iconView = productImg
        }
        val callToActionTextView: TextView =
            nativeAdView.findViewById<View>(R.id.textKol) as TextView
        callToActionTextView.text = nativeAd.callToAction
        nativeAdView.callToActionView = callToActionTextView

        val starRating = nativeAd.starRating
        if (starRating != null && starRating > 0) {
            nativeAdView.findViewById<ImageView>(R.id.starIcon).visibility = View.VISIBLE
            val starTextView: TextView =
                nativeAdView.findViewById<View>(R.id.textMark) as TextView
            starTextView.visibility = View.VISIBLE
            starTextView.text = starRating.toString()
            nativeAdView.starRatingView = starTextView

            // 8 dp converted to pixels, for example 24 px at density 3.0.
            val marginStart = (8 * resources.displayMetrics.density).toInt()

            val layout: ConstraintLayout = nativeAdView.findViewById<View>(R.id.adLayout)
                    as ConstraintLayout
            val set = ConstraintSet()
            set.clone(layout)
            set.connect(
                callToActionTextView.id,
                ConstraintSet.START,
                starTextView.id,
                ConstraintSet.END,
                marginStart
            )
            set.applyTo(layout)
        } else {
            nativeAdView.findViewById<ImageView>(R.id.starIcon).visibility = View.GONE
            nativeAdView.findViewById<TextView>(R.id.textMark).visibility = View.GONE

            val layout: ConstraintLayout = nativeAdView.findViewById<View>(R.id.adLayout)
                    as ConstraintLayout
            val set = ConstraintSet()
            set.clone(layout)
            set.connect(
                callToActionTextView.id,
                ConstraintSet.START,
                descriptionTextView.id,
                ConstraintSet.START,
                0
            )
            set.applyTo(layout)
        }
        // Called last, after every asset view has been assigned.
        nativeAdView.setNativeAd(nativeAd)
    }

    /**
     * Runs on Dispatchers.Default. With no query, it builds the list only once, keeps ArrayStore
     * order, and applies the category and hidden filters. With a query, it starts a fresh list and
     * lets filterRecipes fill and sort it. The adapter is still null at this point, so nothing
     * here touches views.
     */
    private fun loadRecipeList() {
        if (query.isEmpty()) {
            if (recipeList == null) {
                recipeList = ArrayList()

                // Loads the shared recipe store on first use; later screens reuse it.
                if (ArrayStore.recipes.isEmpty()) {
                    ArrayStore.recipes = RecipeLoader(context!!).load()
                }

                val recipesSize = ArrayStore.recipes.size

                for (i in 0 until recipesSize) {
                    if (numCategory.isNotEmpty()) {
                        // A numeric category only counts from 99 upward; lower codes match only
                        // through categoryName.
                        if (((ArrayStore.recipes[i].category >= 99 &&
                                    ArrayStore.recipes[i].category.toString() == numCategory) ||
                                    ArrayStore.recipes[i].categoryName.toString() == numCategory) &&
                            !hiddenNumbers.contains(padNumber(ArrayStore.recipes[i].number.toString()))) {
                            val item = HashMap<String, Any>()
                            item[keyTitle] = ArrayStore.recipes[i].title
                            item[keyNumber] = ArrayStore.recipes[i].number.toString()
                            // onRecipeClick uses this value as a position in ArrayStore.recipes,
                            // so it must equal the recipe's place in that list.
                            item[keyNumArray] = ArrayStore.recipes[i].index
                            recipeList!!.add(item)
                        }
                    } else {
                        if (!hiddenNumbers.contains(padNumber(ArrayStore.recipes[i].number.toString()))) {
                            val item = HashMap<String, Any>()
                            item[keyTitle] = ArrayStore.recipes[i].title
                            item[keyNumber] = ArrayStore.recipes[i].number.toString()
                            item[keyNumArray] = ArrayStore.recipes[i].index
                            recipeList!!.add(item)
                        }
                    }
                }
            }
        } else {
            recipeList = ArrayList()

            if (ArrayStore.recipes.isEmpty()) {
                ArrayStore.recipes = RecipeLoader(context!!).load()
            }
            filterRecipes(query)
        }
    }

    /**
     * Must run after loadRecipeList, because the adapter keeps the recipeList instance it receives
     * here.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.setHasFixedSize(true)
        // Tablets in landscape get two columns, where ad slots and the footer each take a single
        // cell; every other case gets one column.
        if (resources.getBoolean(R.bool.isTablet) && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutManager =
                GridLayoutManager(context, 2)
            binding.recyclerView.layoutManager = layoutManager
        } else {
            val layoutManager =
                LinearLayoutManager(context)
            binding.recyclerView.layoutManager = layoutManager
        }
        adapter = RecipeAdapter(recipeList)
        binding.recyclerView.adapter = adapter

    }

    /**
     * Preferences are read again on every call, and ad slots call this on each bind, so a change
     * takes effect at the next bind.
     */
    private fun isPremium(): Boolean {
        prefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        var premium = ""
        if (prefs!!.contains(numbersPrefKey)) {
            premium = prefs!!.getString(numbersPrefKey, "")!!
        }
        // A reward less than a day old counts as premium.
        if (premium.isEmpty() && isRewardActive()) {
            premium = "1"
        }
        return premium.isNotEmpty()
    }

    /**
     * "findText" is the key that onSaveInstanceState writes.
     */
    private fun restoreQuery(savedInstanceState: Bundle) {
        query = savedInstanceState.getString("findText", "")
    }

    /**
     * Categories not listed fall back to search_all.
     */
    private fun setupToolbarTitle() {
        // An empty numCategory also falls to the search_all title.
        val labelRes = when (numCategory) {
            "0" -> R.string.category_0
            "1" -> R.string.category_1
            "2" -> R.string.category_2
            "3" -> R.string.category_3
            "4" -> R.string.category_4
            "5" -> R.string.category_5
            "6" -> R.string.category_6
            "7" -> R.string.category_7
            "8" -> R.string.category_8
            "9" -> R.string.category_9
            "10" -> R.string.category_10
            "11" -> R.string.category_11
            "12" -> R.string.category_12
            "13" -> R.string.category_13
            "100" -> R.string.breakfast_title
            "101" -> R.string.supper_title
            "102" -> R.string.lunch_title
            "103" -> R.string.dinner_title
            else -> null
        }

        // For example, "101" puts the supper_title text into the textSearchBy format.
        if (labelRes != null) {
            val translatedCategory = getString(labelRes)
            binding.toolbar.title =
                String.format(getString(R.string.textSearchBy), translatedCategory)
        } else {
            binding.toolbar.title = getString(R.string.search_all)
        }

        binding.toolbar.setTitleTextAppearance(context, R.style.toolbar_text_appearance)
    }

    /**
     * Refills recipeList in place with every recipe whose lowercase title plus ingredients
     * contains the lowercase text, applying the same category and hidden rules as loadRecipeList.
     * It then sorts by sortMode, and that sort notifies the adapter. An empty text matches every
     * recipe, since contains("") is true.
     */
    fun filterRecipes(findText: String) {
        recipeList!!.clear()
        val recipesSize = ArrayStore.recipes.size

        for (i in 0 until recipesSize) {
            val find = findText.lowercase(Locale.ROOT)
            val textTitle = ArrayStore.recipes[i].title.lowercase(Locale.ROOT)
            val textIngredients = ArrayStore.recipes[i].ingredients.lowercase(Locale.ROOT)
            // Title and ingredients are joined with no separator, so a match can span both. For
            // example, title "Soup" with ingredients "rice" gives "souprice", which matches
            // "price".
            val text = textTitle + textIngredients

            if (numCategory.isNotEmpty()) {
                if (text.contains(find) &&
                    ((ArrayStore.recipes[i].category >= 99 &&
                                ArrayStore.recipes[i].category.toString() == numCategory)
                            || ArrayStore.recipes[i].categoryName.toString() == numCategory) &&
                    !hiddenNumbers.contains(padNumber(ArrayStore.recipes[i].number.toString()))
                ) {
                    val item = HashMap<String, Any>()
                    item[keyTitle] = ArrayStore.recipes[i].title
                    item[keyNumber] = ArrayStore.recipes[i].number.toString()
                    item[keyNumArray] = ArrayStore.recipes[i].index
                    recipeList!!.add(item)
                }
            } else {
                if (text.contains(find) &&
                    !hiddenNumbers.contains(padNumber(ArrayStore.recipes[i].number.toString()))
                ) {
                    val item = HashMap<String, Any>()
                    item[keyTitle] = ArrayStore.recipes[i].title
                    item[keyNumber] = ArrayStore.recipes[i].number.toString()
                    item[keyNumArray] = ArrayStore.recipes[i].index
                    recipeList!!.add(item)
                }
            }
        }

        // Applying the last chosen order keeps results sorted as the dropdown shows.
        when (sortMode) {
            0 -> sortByNumberAsc()
            1 -> sortByNumberDesc()
            2 -> sortByTitleAsc()
            3 -> sortByTitleDesc()
            else -> print("11")
        }
    }

    /**
     * Left-pads with zeros to six characters, adding at most five. For example, "7" becomes
     * "000007", and a value of six or more characters is returned unchanged.
     */
    fun padNumber(value: String): String {
        var padded = value
        if (padded.length < 6) padded = "0$padded"
        if (padded.length < 6) padded = "0$padded"
        if (padded.length < 6) padded = "0$padded"
        if (padded.length < 6) padded = "0$padded"
        if (padded.length < 6) padded = "0$padded"
        return padded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait; tablets rotate and get the two-column grid in landscape.
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = SearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent != null) {
            if (intent.getStringExtra("numCategory") != null) {
                numCategory = intent.getStringExtra("numCategory")!!
            }
        }
        // Only the query is restored; the list is always rebuilt from the store.
        if (savedInstanceState != null) {
            restoreQuery(savedInstanceState)
        }
        nativeAdsEnabled = FirebaseRemoteConfig.getInstance()
            .getBoolean("nativeAdsInSearch")

        // setupBannerAd also checks isPremium, so a banner needs both this flag and a non-premium
        // user.
        if (resources.getBoolean(R.bool.showBannerAd)) setupBannerAd()

        // Must come before setupSearchView and the list job, which dereference context with !!.
        context = this@SearchActivity

        setupToolbarTitle()
        setupSearchView()

        // Each element of the "hides" array is an object whose first key is taken as a hidden
        // number. A JSONException stops the reading but keeps the numbers already added.
        val hidesList = HidesLoader(context!!).load()
        try {
            val jsonArray = hidesList.getJSONArray("hides")
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val key = jsonObject.keys().next()

                hiddenNumbers.add(key)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        // Set before the list job starts, so row binding can use it.
        mDatabase = FirebaseDatabase.getInstance().reference

        // Cancelling in onDestroy stops this job at the switch to Main, so the UI block then never
        // runs.
        listJob = GlobalScope.launch(Dispatchers.Default) {
            loadRecipeList()
            withContext(Dispatchers.Main) {
                setupRecyclerView()
                // Text typed while the list was being built.
                if (query.isNotEmpty()) filterRecipes(query)
                // The order of these labels must match the sortMode values and the positions
                // handled below.
                val items = arrayOf(
                    getString(R.string.sortNumberAsc),
                    getString(R.string.sortNumberDesc),
                    getString(R.string.sortTitleAsc),
                    getString(R.string.sortTitleDesc)
                )

                binding.sortSpinner.setDropDownBackgroundResource(R.color.dropdownBackground)
                // Shows number ascending at first, which is sortMode's starting value.
                binding.sortSpinner.setText(R.string.sortNumberAsc)
                val adapter = ArrayAdapter(context!!, R.layout.spinner_item, items)
                binding.sortSpinner.setAdapter(adapter)
                binding.sortSpinner.setOnItemClickListener { parent, view, position, id ->
                    when (position) {
                        0 -> sortByNumberAsc()
                        1 -> sortByNumberDesc()
                        2 -> sortByTitleAsc()
                        3 -> sortByTitleDesc()
                        else -> print("11")
                    }
                    // Kept so that later searches keep the chosen order.
                    sortMode = position
                }
            }
        }
    }

    override fun onDestroy() {
        // Only the non-null banner exists, since a failed AdMob load nulls adView.
        adView?.destroy()
        maxAdView?.destroy()
        listJob?.cancel()
        // Recycles every row, so the ad slots destroy their native ads.
        binding.recyclerView.adapter = null
        super.onDestroy()
    }

    /**
     * A search intent delivered to this running activity sets the text without submitting it;
     * onQueryTextChange then refilters.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)

            searchView?.setQuery(query, false)
        }
    }

    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()

        // Pauses image loading for this activity while it is off screen; onResume resumes it.
        Glide.with(context!!).pauseRequests()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        adView?.resume()
        maxAdView?.startAutoRefresh()

        Glide.with(context!!).resumeRequests()
    }

    /**
     * The key "findText" must match the one restoreQuery reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("findText", query)
    }

    // RecipeActivity answers "isHide": a recipe hidden there leaves this list, which onCreate builds without it.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // recreate() passes through onSaveInstanceState, so the typed query is kept when the list
        // is rebuilt.
        super.onActivityResult(requestCode, resultCode, data)
        if (data?.getBooleanExtra("isHide", false) == true) recreate()
    }

    /**
     * Rounds through the float's decimal text, so the float's binary error does not sway the
     * result. For example, 4.25f at scale 1 gives 4.3, and 4.0f at scale 0 gives 4.
     */
    fun roundUp(value: Float, scale: Int): BigDecimal {
        return BigDecimal("" + value).setScale(scale, RoundingMode.HALF_UP)
    }

    /**
     * Lays out recipe rows with an ad slot at positions 13, 26, 39 and so on, plus a footer as the
     * last item. recipes is the activity's recipeList instance, so the activity's in-place edits
     * show up after a notify.
     */
    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every multiple of this value, except 0, is an ad slot.
         */
        private val adInterval = 13
        private val typeRecipe = 0
        private val typeFooter = 1
        private val typeNativeAd = 2

        /**
         * Ad slots where the AdMob and the MAX load both failed. They stay hidden, so rebinding them
         * does not start the same failing loads again.
         */
        private val failedAdSlots = HashSet<Int>()

        /**
         * Subtracts the ad slots before the position. For example, position 14 maps to recipe 13,
         * and position 27 maps to recipe 25.
         */
        private fun toRecipeIndex(adapterPosition: Int): Int {
            val adSlotsBefore = adapterPosition / adInterval
            return adapterPosition - adSlotsBefore
        }

        /**
         * The first 13 recipes, then one slot before each further run of up to 12. For example,
         * 40 recipes give 3 slots (at 13, 26 and 39).
         */
        private fun getAdCount(): Int {
            // Integer division truncates toward zero, so 0 or 1 recipes give 0 slots rather than a
            // negative count. 14 recipes give one slot at 13, with the last recipe at 14.
            return (recipes!!.size - 2) / (adInterval - 1)
        }

        private fun isAdPosition(position: Int): Boolean {
            // Only positions whose type check already excludes the footer reach here.
            return position != 0 && position % adInterval == 0
        }

        private fun onRecipeClick(index: Int, activity: SearchActivity, view: View) {
            // Guards against a stale index after the list has shrunk through refiltering.
            if (index < activity.recipeList!!.size) {
                val intent = Intent(activity, RecipeActivity::class.java)
                val numRecipes = ArrayList<Recipe>()
                if (ArrayStore.recipes.isEmpty()) {
                    ArrayStore.recipes = RecipeLoader(activity.context!!).load()
                }
                numRecipes.add(
                    ArrayStore.recipes[activity.recipeList!![index]["NUMARRAY"] as Int]
                )
                // The recipe goes as a one-element list under "numRecipe".
                intent.putExtra("numRecipe", numRecipes)
                activity.searchView!!.clearFocus()
                // Request code 1; the result is handled in onActivityResult, which rebuilds the
                // screen when a recipe was hidden.
                activity.startActivityForResult(intent, 1)
            }
        }

        inner class RecipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(R.id.recipeTitle)
            val image: ImageView = itemView.findViewById(R.id.recipeImage)
            val quantity: TextView = itemView.findViewById(R.id.textKol)
            val mark: TextView = itemView.findViewById(R.id.textMark)
            /**
             * The Firebase reference and listener attached for the recipe this row shows last, so
             * a rebind can detach them first.
             */
            var marks: Pair<DatabaseReference, ValueEventListener>? = null
        }

        inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        inner class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nativeAdView: NativeAdView = itemView.findViewById<View>(R.id.adView)
                    as NativeAdView
            // This slot's AdMob ad, destroyed when the slot shows another or is recycled.
            var nativeAd: NativeAd? = null
            // This slot's MAX ad and the loader that loaded it; a load in another slot leaves it be.
            var maxAd: Pair<MaxNativeAdLoader, MaxAd>? = null

        }

        /**
         * Shows the slot only when its layout has adLabel. If the activity was destroyed while the
         * ad loaded, the ad is destroyed and the slot stays hidden.
         */
        private fun onAdLoadedForHolder(
            holder: RecyclerView.ViewHolder,
            activity: SearchActivity,
            ad: NativeAd
        ) {
            val nativeAdHolder = holder as NativeAdViewHolder

            val nativeAdView = nativeAdHolder.nativeAdView

            if (nativeAdView.findViewById<View>(R.id.adLabel) != null) {
                nativeAdView.findViewById<TextView>(R.id.adLabel).visibility = View.VISIBLE
                activity.fillNativeAdView(ad, nativeAdView)

                if (activity.isDestroyed) {
                    ad.destroy()
                    return
                }
                holder.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                holder.itemView.visibility = View.VISIBLE
            }
        }

        /**
         * Counts recipes, ad slots and one footer, so even an empty list has one item.
         */
        override fun getItemCount(): Int {
            return recipes!!.size + getAdCount() + 1
        }

        override fun getItemViewType(position: Int): Int {
            // The footer is checked first, so the last position is the footer even when it is a
            // multiple of 13.
            return if (position >= itemCount - 1) {
                typeFooter
            } else {
                if (isAdPosition(position)) {
                    typeNativeAd
                } else
                    typeRecipe
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val activity = this@SearchActivity
            // Only recipe rows use this index; ad slots and the footer ignore it.
            val index = toRecipeIndex(position)

            if (holder is RecipeViewHolder) {
                // The image is keyed by the unpadded recipe number and sized from recipeImageSize.
                val imageLoader = RecipeImageLoader()
                imageLoader.load(
                    recipes!![index]["NUMBER"].toString(),
                    holder.image,
                    context!!,
                    resources.getDimension(R.dimen.recipeImageSize).toInt()
                )

                holder.title.text = recipes[index]["TITLE"] as CharSequence?

                holder.itemView.setOnClickListener { view ->
                    onRecipeClick(index, activity, view)
                }
                // Ratings live under databaseRoot/marks/<six-digit number>; keepSynced keeps that
                // node cached locally.
                val databaseReference = mDatabase.child(getText(R.string.databaseRoot).toString())
                    .child("marks")
                    .child(padNumber(recipes[index]["NUMBER"].toString()))
                databaseReference.keepSynced(true)
                // Resets a recycled row, so it does not show the previous recipe's counts until
                // data arrives; the "0" values stay if the node does not exist.
                holder.quantity.text = "0"
                holder.mark.text = "0"

                val marksListener: ValueEventListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val quantity =
                                dataSnapshot.child("quantity").value.toString()
                            holder.quantity.text = quantity
                            val mark =
                                dataSnapshot.child("mark").value.toString()
                                    .toFloat()
                            // Whole marks show with no decimals and others with one. For example,
                            // 4.0 shows as "4" and 4.25 as "4.3".
                            if (Math.floor(mark.toDouble()) == mark.toDouble()) {
                                holder.mark.text =
                                    String.format(roundUp(mark, 0).toString())
                            } else {
                                holder.mark.text =
                                    String.format(roundUp(mark, 1).toString())
                            }
                        }
                    }

                    // Errors are ignored; the row keeps its last values.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }

                // Detaching the old listener stops a recycled row from also receiving updates for
                // the recipe it showed before.
                holder.marks?.let { (ref, listener) -> ref.removeEventListener(listener) }
                databaseReference.addValueEventListener(marksListener)
                holder.marks = databaseReference to marksListener
            } else if (holder is NativeAdViewHolder) {
                // Tablets, premium or reward users, a disabled Remote Config flag, and slots whose
                // loads have all failed get the hidden branch instead.
                if (!isPremium() && !resources.getBoolean(R.bool.isTablet) && nativeAdsEnabled &&
                    position !in failedAdSlots) {
                    val nativeAdView = holder.nativeAdView

                    // Clears content left from an earlier ad in this reused slot and hides the
                    // label until a new ad fills it.
                    if (nativeAdView.findViewById<View>(R.id.adMedia) != null) {
                        nativeAdView.findViewById<ImageView>(R.id.adMedia).visibility =
                            View.GONE
                        nativeAdView.findViewById<ImageView>(R.id.starIcon).visibility =
                            View.GONE
                        nativeAdView.findViewById<TextView>(R.id.textMark).visibility = View.GONE

                        nativeAdView.findViewById<TextView>(R.id.recipeTitle).text =
                            ""

                        nativeAdView.findViewById<TextView>(R.id.adBody).text =
                            ""
                        nativeAdView.findViewById<TextView>(R.id.textKol).text =
                            ""
                        nativeAdView.findViewById<ImageView>(R.id.recipeImage)
                            .setImageURI(Uri.parse(""))
                        nativeAdView.findViewById<TextView>(R.id.adLabel).visibility =
                            View.INVISIBLE
                    }

                    val videoOptions =
                        VideoOptions.Builder().setStartMuted(true).build()

                    val adOptions =
                        NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build()

                    // A new loader is made for each bind. On success, the holder's previous AdMob
                    // ad is destroyed before the new one is kept and shown.
                    val adLoader: AdLoader = AdLoader.Builder(
                        context!!,
                        getString(R.string.nativeAdUnitId)
                    )
                        .forNativeAd { nativeAd ->
                            holder.nativeAd?.destroy()
                            holder.nativeAd = nativeAd
                            onAdLoadedForHolder(holder, activity, nativeAd)
                        }
                        .withAdListener(object : AdListener() {
                            // The AdMob load failed, so a MAX native ad is loaded into the slot's
                            // adLayout.
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                // Load a max ad
                                val layout: ConstraintLayout =
                                    nativeAdView.findViewById<View>(R.id.adLayout) as ConstraintLayout
                                val nativeAdLoader =
                                    MaxNativeAdLoader(
                                        getString(R.string.maxNativeAdUnitId),
                                        context
                                    )
                                nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                                    // This nativeAdView parameter is the MAX view; it shadows the
                                    // AdMob view from the outer scope.
                                    override fun onNativeAdLoaded(
                                        nativeAdView: MaxNativeAdView?,
                                        ad: MaxAd
                                    ) {
                                        // Clean up any pre-existing native ad to prevent memory leaks.
                                        holder.maxAd?.let { (loader, oldAd) -> loader.destroy(oldAd) }

                                        // Save ad for cleanup.
                                        holder.maxAd = nativeAdLoader to ad

                                        // Add ad view to view.
                                        layout.removeAllViews()
                                        // Replaces the contents of adLayout with the MAX view.
                                        layout.addView(nativeAdView)

                                        holder.itemView.layoutParams.height =
                                            FrameLayout.LayoutParams.WRAP_CONTENT
                                        holder.itemView.visibility = View.VISIBLE
                                    }

                                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                                        // Native ad load failed
                                        failedAdSlots.add(position)
                                        holder.itemView.layoutParams.height = 0
                                        holder.itemView.visibility = View.INVISIBLE
                                        notifyItemChanged(position)
                                    }

                                    override fun onNativeAdClicked(ad: MaxAd) {
                                        // Native ad clicked
                                    }
                                })

                                // Load a native ad.
                                nativeAdLoader.loadAd()
                            }
                        })
                        .withNativeAdOptions(adOptions)
                        .build()

                    adLoader.loadAd(AdRequest.Builder().build())
                } else {
                    // Native ads are off here, hide the slot.
                    holder.itemView.layoutParams.height = 0
                    holder.itemView.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * A recycled ad slot shows its ads no more, so they are destroyed; binding it again loads new
         * ones.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is NativeAdViewHolder) {
                holder.nativeAd?.destroy()
                holder.maxAd?.let { (loader, ad) -> loader.destroy(ad) }
                holder.nativeAd = null
                holder.maxAd = null
            }
        }

        /**
         * Each view type gets its own layout; any other type throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == typeRecipe) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_recipe_item, parent, false)
                RecipeViewHolder(view)
            } else if (viewType == typeNativeAd) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_ad_item, parent, false)
                NativeAdViewHolder(view)
            } else if (viewType == typeFooter) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_footer, parent, false)
                FooterViewHolder(view)
            } else {
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }
}
