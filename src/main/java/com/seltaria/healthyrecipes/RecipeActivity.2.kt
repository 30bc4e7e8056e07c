package com.seltaria.healthyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.ktx.Firebase

import app.signin.IdRes
import app.signin.RecipeLoader
import app.signin.StringRes
import core.TipsFileReader

import databinding.ActivityRecipeBinding

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import r6.a_2
import r6.g_2

class RecipeActivity : AppCompatActivity() {
    companion object {
        private var adView: AdView? = null
        fun getAdView(): AdView? {
            return adView
        }

        fun setAdView(adView: AdView?) {
            this.adView = adView
        }
    }

    private lateinit var recipeListener: g_2
    private lateinit var mDatabase: DatabaseReference
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var interstitialAd: InterstitialAd? = null
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var maxAdView: MaxAdView? = null
    private lateinit var auth: FirebaseAuth
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var isLoaded = false
    private lateinit var moreRecipes: ArrayList<Int>
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var preferences: SharedPreferences
    private var isHidden = false
    private var menuItem: MenuItem? = null
    private var counter = 0
    private var ratingValue = 0f
    private lateinit var appContext: Context
    private var isOpened = false
    private lateinit var binding: ActivityRecipeBinding
    private var isChecked = false
    private lateinit var myRef: DatabaseReference
    private val defaultKey: String
    private var currentText: String
    private var pendingText: String
    private var numRecipe: String
    private var bodyKey: String
    private var itemsList: ArrayList<Any>
    private var valuesList: ArrayList<Any>
    private var currentTipText: String
    private var favoritesJson: JSONArray
    private var trackResumeTimes: Int
    private var directionsJson: JSONArray
    private var hideIndex: Int

    /**
     * Fills slot i of kolFeedsArray, favoriteList and moreRecipes. The adapter row is refreshed
     * only once marksLoaded reaches 4, so four slots are expected to report.
     */
    private fun fetchRecipeMarks(i: Int) {
        val ss = ArrayStore
        if (ss.languageCode() == "ru" || ss.languageCode() == "uk" || ss.languageCode() == "kk" || ss.languageCode() == "az" || ss.languageCode() == "be" || ss.languageCode() == "ka" || ss.languageCode() == "ky" || ss.languageCode() == "hy") {
            // A random recipe is picked and retried until a well-rated one is found or the retries run out
            var rand = 0
            val listRef: Query
            if (ss.recipes().isEmpty()) {
                val loader = RecipeLoader(this@RecipeActivity)
                ss.setRecipes(loader.load())
                // nextInt(400) gives 0..399, so ss.recipes() must hold at least 400 entries or the
                // lookup below throws.
                rand = Random().nextInt(400)
                listRef = mDatabase.child(getText(StringRes.databaseRoot).toString()).child("marks").child(padToSix(ss.recipes()[rand].number.toString()))
            } else {
                rand = (0 until 400).random()
                listRef = mDatabase.child(getText(StringRes.databaseRoot).toString()).child("marks").child(padToSix(ss.recipes()[rand].number.toString()))
            }
            // The listener keeps the rand of this call. A retry calls fetchRecipeMarks again,
            // which draws a new rand and attaches a new listener.
            val markListener: g_2 = object : g_2 {
                override fun a(error: a_2) {}
                override fun b(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.g()) {
                        val quantity = dataSnapshot.child("quantity").e().toString().toInt()
                        val mark = dataSnapshot.child("mark").e().toString().toFloat()
                        // A recipe is taken at once only with at least 2 ratings and an average of
                        // 4.5 or more, e.g. 3 ratings at 4.6.
                        if (quantity >= 2 && mark >= 4.5) {
                            kolFeedsArray[i] = quantity
                            favoriteList[i] = mark
                            moreRecipes[i] = rand
                            marksLoaded++
                        } else {
                            // Until the slot is settled, kolFeedsArray[i] counts retries. After 20
                            // rejected draws the last recipe is kept whatever its rating, and the
                            // counter is replaced by its real quantity.
                            if (kolFeedsArray[i] < 20) {
                                kolFeedsArray[i]++
                                fetchRecipeMarks(i)
                            } else {
                                kolFeedsArray[i] = quantity
                                favoriteList[i] = mark
                                moreRecipes[i] = rand
                                marksLoaded++
                            }
                        }
                    } else {
                        if (kolFeedsArray[i] < 20) {
                            kolFeedsArray[i]++
                            fetchRecipeMarks(i)
                        } else {
                            // When no usable result comes after 20 retries, the slot is filled
                            // with zero quantity and zero mark so it still counts toward the four.
                            kolFeedsArray[i] = 0
                            favoriteList[i] = 0f
                            moreRecipes[i] = rand
                            marksLoaded++
                        }
                    }
                    if (marksLoaded == 4) {
                        mAdapter.notifyItemChanged(ingredientNames.size + 1)
                    }
                }
            }
            listRef.f(true)
            listRef.b(markListener)
        } else {
            // This branch reuses the recipe already chosen in moreRecipes[i] and does not retry.
            // marksLoaded only grows when a result arrives, so the row is not refreshed unless all
            // four slots report.
            val listRef: Query = mDatabase.child(getText(StringRes.databaseRoot).toString()).child("marks").child(padToSix(ss.recipes()[moreRecipes[i]].number.toString()))
            val markListener: g_2 = object : g_2 {
                override fun a(error: a_2) {}
                override fun b(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.g()) {
                        val quantity = dataSnapshot.child("quantity").e().toString().toInt()
                        val mark = dataSnapshot.child("mark").e().toString().toFloat()
                        kolFeedsArray[i] = quantity
                        favoriteList[i] = mark
                        marksLoaded++
                        if (marksLoaded == 4) {
                            mAdapter.notifyItemChanged(ingredientNames.size + 1)
                        }
                    }
                }
            }
            listRef.f(true)
            listRef.b(markListener)
        }
    }

    private fun loadTips() {
        // Reset first so that a JSON error below leaves an empty array rather than the previous
        // contents.
        favoritesJson = JSONArray()
        val ingredientsObject = TipsFileReader(appContext).read()
        try {
            favoritesJson = ingredientsObject.getJSONArray("tips")

            for (i in 0..<favoritesJson.length()) {
                val obj = favoritesJson.getJSONObject(i)
                // Only the first entry keyed by numRecipe is used. With no match, currentTipText
                // and trackResumeTimes keep their earlier values.
                if (obj.has(numRecipe)) {
                    currentTipText = obj.getString(numRecipe)
                    trackResumeTimes = i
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
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(StringRes.admobInterstitialId),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    // A successful load resets the stored failure count to 0.
                    getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                        .putInt("numbers", 0)
                        .apply()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    var failCount =
                        getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).run {
                            if (contains("numbers")) getInt(
                                "numbers",
                                0
                            ) else 0
                        }
                    // The incremented count is only compared here and is not written back to the
                    // preferences.
                    failCount++
                    if (failCount >= lastUpdateTime && error.code != 3) {
                        loadMaxInterstitial()
                    }
                }
            })
    }

    /**
     * Loads the AppLovin MAX interstitial ad
     */
    private fun loadMaxInterstitial() {
        // Each call builds a new MaxInterstitialAd with its own flag, so every call allows exactly
        // one reload after a failure.
        var retried = false
        maxInterstitialAd = MaxInterstitialAd(getString(StringRes.maxInterstitialId), this)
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
        maxInterstitialAd!!.loadAd()
    }

    private fun saveHideList() {
        // requires the adapter to be set up
        mAdapter
        val topLevelJsonObj_tips = JSONObject()
        val resultJsonObj = JSONObject()
        if (isHidden) {
            try {
                topLevelJsonObj_tips.put(numRecipe, isHidden)
                // A known index replaces that entry in place. Otherwise the entry is appended and
                // its index kept, so the next save overwrites it instead of adding a duplicate.
                if (hideIndex >= 0) {
                    directionsJson.put(hideIndex, topLevelJsonObj_tips)
                } else {
                    hideIndex = directionsJson.length()
                    directionsJson.put(topLevelJsonObj_tips)
                }
                resultJsonObj.put("hides", directionsJson)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            try {
                // The whole document is rewritten each time. The file is written even if building
                // the JSON above failed, with whatever resultJsonObj holds by then.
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
            directionsJson.remove(hideIndex)
            resultJsonObj.put("hides", directionsJson)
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

    private fun saveTipsList() {
        // requires the adapter to be set up
        mAdapter
        val topLevelJsonObj_tips = JSONObject()
        val resultJsonObj = JSONObject()
        try {
            topLevelJsonObj_tips.put(numRecipe, currentTipText)
            // This works the same way as hideIndex. trackResumeTimes is the tip's position in
            // favoritesJson, or negative when the recipe has no tip yet.
            if (trackResumeTimes >= 0) {
                favoritesJson.put(trackResumeTimes, topLevelJsonObj_tips)
            } else {
                trackResumeTimes = favoritesJson.length()
                favoritesJson.put(topLevelJsonObj_tips)
            }
            resultJsonObj.put("tips", favoritesJson)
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
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("full_text", "recipe screen")
        }
        mFirebaseAnalytics.logEvent("recipe_screen", bundle)

        mDatabase = FirebaseDatabase.getInstance().reference
        myRef = mDatabase.child(getText(StringRes.databaseRoot).toString()).child("user-posts").child(numRecipe)
        myRef.f(true)

        auth = FirebaseAuth.getInstance()
        recipeListener = object : g_2 {
            override fun a(error: a_2) {}
            override fun b(dataSnapshot: DataSnapshot) {
                // count comes from childrenCount and indexes the values array, so both must
                // describe the same snapshot.
                val count = dataSnapshot.childrenCount.toInt()
                // The list is cleared on every update. With zero reviews it stays empty, but row 0
                // is not refreshed.
                reviewsList.clear()
                if (count > 0) {
                    val iterable = dataSnapshot.e() as Map<*, *>?

                    val increase = iterable!!.values.toTypedArray()

                    for (i in 0 until count) {
                        val reviews = HashMap<String, String>()

                        // Each field is converted with toString(), so a missing field is stored as
                        // the text "null" rather than skipped.
                        reviews[ratingKey] =
                            (((increase[i] as HashMap<*, *>)["starCount"]).toString())
                        reviews[nameKey] = (((increase[i] as HashMap<*, *>)["author"]).toString())
                        reviews[bodyKey] = (((increase[i] as HashMap<*, *>)["body"]).toString())
                        reviews[uidKey] = (((increase[i] as HashMap<*, *>)["uid"]).toString())
                        reviews[photoKey] =
                            (((increase[i] as HashMap<*, *>)["photoUser"]).toString())
                        reviewsList.add(reviews)
                    }
                    mAdapter.notifyItemChanged(0)
                }
            }
        }
        myRef.c(recipeListener)
        loadMoreRecipes()
    }

    /**
     * Configures toolbar navigation and actions
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        binding.toolbar.findViewById<ActionMenuItemView>(IdRes.share).setOnClickListener { v ->
            onShareClicked(
                v
            )
        }
        // menuItem must be assigned before updateHideIcon runs. The !! below throws if the menu
        // has no IdRes.hide item.
        menuItem = binding.toolbar.menu.findItem(IdRes.hide)
        updateHideIcon()
        menuItem!!.setOnMenuItemClickListener { item ->
            onHideMenuClicked(
                item
            )
        }
    }
}
