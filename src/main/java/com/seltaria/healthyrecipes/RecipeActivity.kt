package com.seltaria.healthyrecipes

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.b_2

import app.signin.HidesProvider
import app.signin.IdUtils
import databinding.FavoritesManager
import databinding.TipDialogBinding
import listeners.RecipeListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecipeActivity : AppCompatActivity() {

    private lateinit var binding: FavoritesManager

    private lateinit var appContext: Context
    private lateinit var databaseReference: b_2
    private lateinit var favoritesRef: b_2

    private var interstitialThreshold: Long = 0
    private var scrollPosition = 0

    private var recipeListener: RecipeListener? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: RecyclerView.Adapter<*>

    private val favoritesKey = "myfavoritesnew"
    private val favoritesKey2 = "numbers"
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"
    private var currentTitle: String? = ""
    private var currentDescription: String? = ""
    private val imageUrl = "premium"
    private val shareText = "numbers"
    private val permissionRequestCode = 20
    private var analytics: FirebaseAnalytics? = null
    private var favoriteList: ArrayList<Any?>? = null
    private var recipe: java.util.ArrayList<Any?>? = null
    private var reviewsList = ArrayList<Any?>()
    private var kolFeeds = ArrayList<Any?>()
    private var favoritePreferences: SharedPreferences? = null

    private val ingredientLines: MutableList<String> = mutableListOf()
    private val descriptionLines: MutableList<String> = mutableListOf()
    private var moreRecipes: java.util.ArrayList<Any?>? = null
    private var recipeName: String? = ""
    private var cuisine: String? = "RATING"
    private var category: String? = "IMAGE"
    private var imageId: String? = ""
    private var bodyKey: String? = "BODY"
    private var reviewKey: String? = "UID"
    private var mealType: String? = "NAME"
    private var ingredients: JSONArray = JSONArray()
    private var ingredientsObject:JSONObject? = null


    /**
     * -1 means nothing is selected.
     */
    private var selectedIndex: Int = -1
    private var checkedStates = HashMap<Any?, Any?>()

    private var tipText: String? = ""

    private var favoritesJson: JSONArray = JSONArray()
    private lateinit var prefs: SharedPreferences
    private var tipIndex: Int = -1


    private var directions: JSONArray = JSONArray()
    private var directionsJson: JSONArray = JSONArray()

    private var isInMyMade = false

    private var isLoaded = false

    private var isFavorite = false

    private var isFavorite2 = false

    private var hideIndex = -1


    private var isHidden = false




    private lateinit var auth: FirebaseAuth
    private lateinit var ratingReference: b_2
    private lateinit var feedsReference: b_2

    private lateinit var sharedPreferences: SharedPreferences




    private var mark:Float = 0f

    private var reviewKol: Int = 0






    private var menuItem: MenuItem? = null



    /**
     * Both the review and registration screens are opened only when a connection is reported.
     * Otherwise a snackbar is shown and nothing starts.
     */
    private fun openWriteReview() {
        // Check the network state
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager!!.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected) {
            // Network is available
            val intent: Intent
            if(auth.g() != null)
            {
                intent = Intent(this, WriteReviewActivity::class.java)
                // The recipe id, title, review count and mark are passed to the review screen.
                intent.putExtra("numRecipe",imageId)
                intent.putExtra("titleRecipe", recipeName)
                intent.putExtra("kol", reviewKol)
                intent.putExtra("mark",mark)
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent)
            }
            else
            {
                intent = Intent(this, RegistrationActivity::class.java)
                // Tells the registration screen which activity sent the user there.
                intent.putExtra("fromActivity","Recipe")
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent)
            }

        } else {
            // Network is unavailable
            showSnackbar(getText(R.string.no_internet) as String)
        }
    }



    private fun openFeedbacks() {
        // Check the network state
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager!!.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected) {
            // Network is available
            val intent = Intent(this, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe",imageId)
            intent.putExtra("titleRecipe", recipeName)
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent)
        } else {
            // Network is unavailable
            showSnackbar(getText(R.string.no_internet) as String)
        }
    }





    private var interstitialAd: InterstitialAd? = null

    private var maxInterstitialAd: MaxInterstitialAd? = null


    private var maxAdView: MaxAdView? = null

    /**
     * Premium users get no ads at all, and their open counter does not advance.
     */
    private fun loadBannerAd() {
        if(!isPremiumUser())
        {


            var numbers2: Int = 0
            val preferences = getSharedPreferences("openstointerstitial",0)

            if(preferences.contains("numbers"))
            {
                numbers2 = preferences.getInt("numbers",0)
            }

            // The count is persisted across launches and grows by one each time a non-premium user
            // opens a recipe. It is not reset in this method.
            numbers2 += 1


            val editor = preferences.edit()
            editor.putInt("numbers",numbers2)
            editor.apply()

            // While interstitialThreshold stays 0, every open meets this condition.
            if(numbers2 >=interstitialThreshold)
            {
                loadInterstitialAd()
            }




            adView = AdView(this)
            binding.adContainer.addView(adView)

            val params = adView!!.layoutParams as ConstraintLayout.LayoutParams
            params.t = R.id.adContainer
            params.v = R.id.adContainer
            params.l = R.id.adContainer
            adView!!.id = ViewCompat.k()


            adView!!.adUnitId = getString(R.string.admob_banner_id)
            adView!!.setAdSize(adSize)


            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)


            // Attached after loadAd(), so any load result that arrives after this point is
            // delivered to this listener.
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)

                    // Destroy AdMob AdView
                    interstitialAd = null
                    binding.adContainer.removeView(adView)
                    adView = null

                    // Initialize MAX BannerAd
                    maxAdView = MaxAdView(getString(R.string.max_banner_id), appContext)
                    maxAdView!!.id = IdUtils.generateViewId()
                    val height = resources.getDimensionPixelSize(R.dimen.applovin_banner_height)
                    // The MAX banner gets a fixed height from a dimension resource and fills the
                    // full width.
                    maxAdView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)

                    binding.adContainer.addView(maxAdView)

                    val params = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                    params.t = R.id.adContainer
                    params.v = R.id.adContainer
                    params.l = R.id.adContainer
                    maxAdView!!.id = ViewCompat.k()

                    maxAdView!!.loadAd()
                    maxAdView!!.setListener(BannerAdListener(this@RecipeActivity))
                }

                // adView is non-null here, because only the failure path clears it.
                override fun onAdLoaded() {

                    val constraintSet = ConstraintSet()
                    constraintSet.n(binding.adContainer)
                    constraintSet.q(
                        R.id.recyclerView,
                        ConstraintSet.BOTTOM,
                        adView!!.id,
                        ConstraintSet.TOP
                    )
                    constraintSet.i(binding.adContainer)



                }
            })
        }
    }

    private fun setupRecycler() {
        // Runs before the adapter is built from ingredientLines.
        parseRecipe()
        // The RecyclerView's own size does not depend on how many rows the adapter has.
        binding.recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        adapter = RecipeAdapter(ingredientLines)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter



    }



    /**
     * Premium when the stored string under shareText is non-empty, or, if it is empty or missing,
     * when isRewardValid() returns true. Preferences are re-read on every call, so a change made
     * elsewhere shows up the next time this runs.
     */
    private fun isPremiumUser(): Boolean {
        var x = ""
        favoritePreferences = getSharedPreferences(imageUrl, Context.MODE_PRIVATE)
        if (favoritePreferences!!.contains(shareText)) {
            x = favoritePreferences!!.getString(shareText, "")!!
        }
        if(x.length==0)
        {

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
     * Both lists are stored as one string of 6-character recipe ids joined together. For example,
     * "000123000456" has length 12, so it holds 2 ids: "000123" and "000456".
     */
    private fun loadPreferences() {

        prefs = getSharedPreferences(favoritesKey, Context.MODE_PRIVATE)
        if (prefs.contains(favoritesKey2)) {
            currentTitle = prefs.getString(favoritesKey2, "")
        }

        sharedPreferences = getSharedPreferences(madePrefsName, Context.MODE_PRIVATE)
        if (sharedPreferences.contains(madeKey)) {
            currentDescription = sharedPreferences.getString(madeKey, "")
        }



        // Reset first so the flag reflects only the current stored string. The loop does not stop
        // at the first match, so a duplicate id changes nothing.
        isFavorite2 = false
        if (currentTitle != null) {
            // Integer division drops a trailing part shorter than 6 characters, so a partial id is
            // never compared.
            val kol = currentTitle!!.length / 6
            for (i in 0 until kol) {
                val buf =  currentTitle!!.substring(i * 6, i * 6 + 6)
                if (buf == imageId) {
                    isFavorite2 = true

                }
            }
        }



        // Same 6-character scan as above, applied to the "made" list.
        isInMyMade = false
        if (currentDescription != null) {
            val kol = currentDescription!!.length / 6
            for (i in 0 until kol) {
                val buf =  currentDescription!!.substring(i * 6, i * 6 + 6)
                if (buf == imageId) {
                    isInMyMade = true

                }
            }
        }

    }





    /**
     * menuItem must already be set before this runs, because both branches dereference it with !!.
     */
    private fun updateHideIcon() {
        var jso : JSONObject = JSONObject()
        var ar: JSONArray = JSONArray()
        // Cleared before the read so that a failed read leaves an empty list rather than the
        // previous one.
        directionsJson = JSONArray()
        jso = HidesProvider(appContext).getData()
        try {
            // A missing "hides" array throws JSONException. It is caught below, directionsJson
            // stays empty and the loop is skipped.
            ar = jso.getJSONArray("hides")
            directionsJson = ar

            var num = ar.length()
            var buf: JSONObject
            for(i in 0 until num)
            {
                buf = ar.getJSONObject(i)
                // Each entry is an object keyed by recipe id. The first match wins, and its
                // position is kept in hideIndex; -1 means no match was found.
                if(buf.has(imageId))
                {
                    isHidden = true
                    hideIndex = i
                    break
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if(isHidden)
        {
            val icon = ResourcesCompat.f(
                resources,
                R.drawable.ic_hidden,
                null
            )!!
            val newIcon = DrawableCompat.r(icon)
            DrawableCompat.n(
                newIcon,
                ContextCompat.getColor(this, R.color.iconTint)
            )
            menuItem!!.icon = newIcon
        }
        else
        {
            val icon = ResourcesCompat.f(
                resources,
                R.drawable.ic_visible,
                null
            )!!
            val newIcon = DrawableCompat.r(icon)
            DrawableCompat.n(
                newIcon,
                ContextCompat.getColor(this, R.color.iconTint)
            )
            menuItem!!.icon = newIcon
        }

    }

    companion object {
        /**
         * SRC_ATOP applies the colour only where the drawable already has pixels, so its shape is
         * kept.
         */
        private fun buildPrimaryFilter(activity: RecipeActivity, source: x.b_2): ColorFilter = activity.run { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP) }
        private fun buildSecondaryFilter(activity: RecipeActivity, source: x.b_2): ColorFilter = activity.run { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorSecondary), PorterDuff.Mode.SRC_ATOP) }

        // Stores the entered tip and refreshes the tip row
        private fun onTipSaveClicked(activity: RecipeActivity, bindingDialog: TipDialogBinding, tipDialog: AlertDialog, view: View) = activity.run {
            tipText = bindingDialog.tipEditText.text.toString()
            tipDialog.dismiss()
            saveTip()
            // The tip row is at adapter position 0, so only that row is redrawn.
            adapter.notifyItemChanged(0)
            hideKeyboard()
            logAnalyticsEvent("write_tip", "recipe", "write_tip")
        }

        private fun onTipCancelClicked(tipDialog: AlertDialog, activity: RecipeActivity, view: View) = activity.run {
            tipDialog.dismiss()
            // Cancel still calls saveTip(), which writes the unchanged tipText.
            saveTip()
            adapter.notifyItemChanged(0)
            hideKeyboard()
        }

        @SuppressLint("StaticFieldLeak")
        private var adView: AdView? = null



    }
}
