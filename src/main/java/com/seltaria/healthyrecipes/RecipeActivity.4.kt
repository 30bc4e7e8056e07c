package com.seltaria.healthyrecipes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import data.Ingredients
import app.signin.Recipe
import databinding.DialogTipBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode

class RecipeActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences

    private val ingredientLines = ArrayList<String>()
    private val descriptionLines = ArrayList<String>()

    private var interstitialAd: InterstitialAd? = null
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private lateinit var database: DatabaseReference
    private lateinit var analytics: FirebaseAnalytics

    private var favoritesJson: JSONArray? = null
    private var isFavorite2 = false  // чи е рецепт улюбленим
    private var isInMyMade = false           // чи е рецепт зроблений

    private lateinit var layoutManager: LinearLayoutManager
    private var favoritesRef: DatabaseReference? = null
    private var databaseReference: DatabaseReference? = null

    private lateinit var adapter: RecyclerView.Adapter<*>
    private var scrollPosition: Int = 0

    private var ingredients: JSONArray = JSONArray()
    private var directions: JSONArray = JSONArray()

    private var checkedStates = HashMap<Int, Boolean>()
    private lateinit var ingredientsObject: JSONObject
    private var favoritesList: String? = null
    private var currentDescription: String? = null
    private var recipeName: String? = null
    private lateinit var recipe: ArrayList<Recipe>

    private val favoritesKey2: String = ""

    private var auth: FirebaseAuth? = null
    private var listRef: DatabaseReference? = null
    private var imageId: String? = null
    private var shopListChanged = false
    private val madeKey: String = ""
    private val imageUrl = ""

    private lateinit var prefs: SharedPreferences

    private var selectedIndex: Int = 0

    private var tipText: String = ""
    private var moreRecipes: ArrayList<*>? = null
    private var isHidden: Boolean = false
    private lateinit var appContext: Context

    companion object {
        var adView: AdView? = null
    }

    private fun parseRecipe() {
        ingredientLines.clear()
        recipeName = recipe[0].name

        val descriptionText = recipe[0].description
        // dropLastWhile removes trailing empty pieces, so "a\nb\n" gives ["a", "b"].
        val newList3 = descriptionText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        descriptionLines.addAll(newList3)
        val ingredientsText = recipe[0].ingredients
        val newList6 = ingredientsText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        ingredientLines.addAll(newList6)
    }

    private fun isContextAlive(context: Context?): Boolean {
        if (context == null) return false
        // Non-Activity contexts are treated as alive.
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        return true
    }

    /**
     * If isAllLoaded() is true every row is unchecked, otherwise every row is checked. Adapter
     * positions are offset by one from the checkedStates indexes, and checkedStates.size + 1 is
     * the row after the last ingredient.
     */
    private fun toggleAllChecked() {
        val allLoaded = isAllLoaded()
        val count = checkedStates.size
        if (allLoaded) {
            for (i in 0 until count) {
                checkedStates[i] = false
                adapter.notifyItemChanged(i + 1)
            }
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
        val intent = Intent(this, UserRecipesListActivity::class.java)
        intent.putExtra("userUid", recipe[0].userUid)
        startActivity(intent)
    }

    @SuppressLint("ResourceType")
    private fun toggleMade(icon: TextView) {
        val editor = sharedPreferences.edit()
        if (!isInMyMade) {
            icon.setHovered(true)
            isInMyMade = true
            // currentDescription must already be non-null here; the new id is appended as another
            // six-character chunk.
            currentDescription = currentDescription!! + imageId
            editor.putString(madeKey, currentDescription)
            editor.apply()
            logAnalytics("add_to_made", "recipe", "add_to_made")
            showSnackbar(getText(R.string.addToMade) as String)
        } else {
            icon.setSelected(false)
            isInMyMade = false
			var newList = ""
            val currentMadeList: String = currentDescription!!
            // The made list is one string of six-character ids with no separator. Removal rebuilds
            // it without every chunk equal to imageId, e.g. "000012000345" minus "000345" leaves
            // "000012". Characters past the last full chunk are dropped.
            val count = currentMadeList.length / 6
            for (i in 0 until count) {
                val cachedId: String = currentDescription!!.substring(i * 6, i * 6 + 6)
                if (cachedId != imageId) newList += cachedId
            }
            // Preferences are written only when an id was actually removed.
            if (newList != currentDescription) {
                currentDescription = newList
                editor.putString(madeKey, currentDescription)
                editor.apply()
            }
            showSnackbar(getText(R.string.dellFromMade) as String)
            logAnalytics("dell_from_made", "recipe", "dell_from_made")
        }
    }

    private fun toggleFavorite(favoritesImage: LottieAnimationView) {
        val prefsEditor = prefs.edit()
        if (!isFavorite2) {
            isFavorite2 = true
            // "**" matches every layer, so the whole animation is tinted.
            favoritesImage.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo: LottieFrameInfo<ColorFilter?> -> buildPrimaryFilter(this, frameInfo) }

            favoritesImage.setSpeed(4f)
            favoritesImage.playAnimation()

            favoritesList = favoritesList!! + imageId
            prefsEditor.putString(favoritesKey2, favoritesList)
            prefsEditor.apply()

            logAnalytics("add_to_favor", "recipe", "add_to_favor")

            favoritesRef?.setValue(favoritesList)

            showSnackbar(getText(R.string.addToFavor) as String)
        } else {
            favoritesImage.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo: LottieFrameInfo<ColorFilter?> -> buildSecondaryFilter(this, frameInfo) }

            // Negative speed plays the animation backwards, undoing the forward play used when
            // adding.
            favoritesImage.setSpeed(-4f)
            favoritesImage.playAnimation()
            isFavorite2 = false
            var newCachedItem = ""
            val currentFavs: String = favoritesList!!
            // Same six-character chunk scan as the made list. The remote copy below is sent the
            // whole list even when nothing was removed.
            val count = currentFavs.length / 6
            for (i in 0 until count) {
                val cachedId: String = favoritesList!!.substring(i * 6, i * 6 + 6)
                if (cachedId != imageId) newCachedItem += cachedId
            }
            if (newCachedItem != favoritesList) {
                favoritesList = newCachedItem
                prefsEditor.putString(favoritesKey2, favoritesList)
                prefsEditor.apply()
            }

            logAnalytics("dell_from_favor", "recipe", "dell_from_favor")

            favoritesRef?.setValue(favoritesList)

            showSnackbar(getText(R.string.dellFromFavor) as String)
        }
    }

    fun openKcal(){
        startActivity(Intent(this, KcalActivity::class.java))
    }

    fun showTipDialog() {
        val tipDialogBuilder = MaterialAlertDialogBuilder(appContext)
        val tipDialogLayoutBinding = DialogTipBinding.inflate(layoutInflater)
        val tipDialogView = tipDialogLayoutBinding.root

        tipDialogBuilder.setView(tipDialogView)
        tipDialogBuilder.setCancelable(true)
        val tipDialog = tipDialogBuilder.create()

        tipDialogLayoutBinding.tipText.text = tipText

        tipDialogLayoutBinding.buttonClose.setOnClickListener { onTipDismissed(tipDialog, this, it) }
        tipDialogLayoutBinding.buttonSubmit.setOnClickListener { onTipSubmitted(this, tipDialogLayoutBinding, tipDialog, it) }
        tipDialog.show()
    }

    fun loadIngredients() {
        ingredientsObject = JSONObject()
        ingredients = JSONArray()
        directions = JSONArray()

        // showTipDialog uses appContext, so this method must run before it or the lateinit read
        // throws.
        appContext = this

        val ingredientsInstance = Ingredients(this)
        ingredientsObject = ingredientsInstance.getData()

        try {
            ingredients = ingredientsObject.getJSONArray("IngredientsNew")
            for (i in 0 until ingredients.length()) {
                val singleIngredientObj = ingredients.getJSONObject(i)
                // Each entry of "IngredientsNew" is an object keyed by a recipe id. selectedIndex
                // records where this recipe's entry sits so saveShoppingList can overwrite it.
                if (singleIngredientObj.has(imageId)) {
                    directions = singleIngredientObj.getJSONArray(imageId)
                    selectedIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val mIngredientsSize = ingredientLines.size
        for (pos in 0 until mIngredientsSize) {
            checkedStates[pos] = false
            val directionsLength = directions.length()

            for (i in 0 until directionsLength) {
                val directionStr = try {
                    // Saved lines are stored as objects keyed by their own index, e.g.
                    // [{"0":"salt"},{"1":"flour"}], matching what saveShoppingList writes.
                    directions.getJSONObject(i).getString(i.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }

                // A row is checked only on an exact string match with a saved line.
                if (ingredientLines[pos] == directionStr) {
                    checkedStates[pos] = true
                    break // Виходимо з циклу після знаходження
                }
            }
        }
    }

    fun formatDecimal(number: Float, scale: Int): BigDecimal {
        // Going through Float.toString keeps the short decimal form, so 2.345f at scale 2 gives
        // 2.35 with HALF_UP rather than a value built from the float's binary expansion.
        return BigDecimal(number.toString() + "")
            .setScale(scale, RoundingMode.HALF_UP)
    }

    fun saveShoppingList() {
        if (adapter === null) return

        val valuesList = ArrayList<String?>()
        val listSize = checkedStates.size

        for (i in 0 until listSize) {
            // Every index from 0 until size must be present, which loadIngredients ensures by
            // filling each position.
            if (checkedStates[i]!!) {
                valuesList.add(ingredientLines[i])
            }
        }

        val newIngredients = JSONArray()

        for (i in 0 until valuesList.size) {
            try {
                val tempObject = JSONObject()
                // Each checked line is keyed by its position in the saved list, not by its
                // ingredient row.
                tempObject.put(i.toString(), valuesList[i])
                newIngredients.put(tempObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val currentIngredient = JSONObject()
        try {
            currentIngredient.put(imageId, newIngredients)

            if (0 <= selectedIndex) {
                if (0 < newIngredients.length()) {
                    ingredients.put(selectedIndex, currentIngredient)
                } else {
                    // an emptied list removes this recipe's entry
                    val tempArray = JSONArray()
                    for (i in 0 until ingredients.length()) {
                        if (i != selectedIndex) {
                            tempArray.put(ingredients[i])
                        }
                    }
                    ingredients = JSONArray()
                    for (i in 0 until tempArray.length()) {
                        ingredients.put(tempArray[i])
                    }
                    // After removal selectedIndex points one past the end, so the next put appends
                    // a new entry.
                    selectedIndex = ingredients.length()
                }
            } else {
                // A negative index means no entry exists yet, so the new one is appended.
                selectedIndex = ingredients.length()
                ingredients.put(currentIngredient)
            }

            val recipeObject = JSONObject()
            ingredientsObject = recipeObject
            recipeObject.put("IngredientsNew", ingredients)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            val fileDel = File("data/data/$packageName/shoplist.json")

            // The file is deleted and rewritten with the whole object each time, not appended to.
            fileDel.delete()

            val fileOut = FileOutputStream(fileDel)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(ingredientsObject.toString())

            // The same JSON text is mirrored remotely, and shopListChanged records that a remote
            // write happened.
            if (listRef != null) {
                listRef!!.setValue(ingredientsObject.toString())
                shopListChanged = true
            }

            outputWriter.close()
        } catch (t: Throwable) {
            showSnackbar("Exception: $t")
        }
    }

    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
    }

    fun setScrollPosition(position: Int) {
        scrollPosition = position
    }

    /**
     * Left-pads with zeros to six characters, e.g. "42" becomes "000042". At most five zeros are
     * added, and input of six or more characters is returned unchanged.
     */
    fun padToSix(value: String): String {
        var value = value

        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        return value
    }

    fun loadImage(num: String, image: ImageView) {
        val numRecipe = padToSix(num)
        // The URL is the configured host and path followed by "imagesSmall/img000042.webp" for id
        // 42.
        val storageBucket: String = getText(R.string.imagesHost).toString() + getText(R.string.imagesPath).toString()
        val imageUrl = "" + storageBucket + "imagesSmall/img" + numRecipe + ".webp"

        // Glide.with rejects a destroyed Activity, so loading stops early.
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
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the drawable into the view itself.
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
                        FirebaseStorage.getInstance().reference.child(getString(R.string.storageFolder))
                    val storageReference2 =
                        storageReference.child("imagesSmall/img$numRecipe.webp")
                    val downloadUrl = storageReference2.downloadUrl
                    downloadUrl.addOnSuccessListener {
                        Glide.with(this@RecipeActivity).load(it).into(image)
                    }
                        .addOnFailureListener { Firebase.crashlytics.recordException(it) }
                    // Returning false keeps Glide's normal failure handling; the Storage download
                    // URL is loaded into the same view once it resolves, and failures are reported
                    // to Crashlytics.
                    return false
                }
            })
            .into(image)
    }

    override fun onBackPressed() {
        // The AdMob interstitial takes precedence; the MAX one is shown only when it reports
        // ready.
        if (interstitialAd != null) {
            interstitialAd!!.show(this)
        } else if (maxInterstitialAd != null) {
            if (maxInterstitialAd!!.isReady) {
                maxInterstitialAd!!.showAd()
            }
        }

        // The result carries isHidden back to the caller and is set before finish() so it is
        // delivered.
        val showSticker = Intent()
        showSticker.putExtra("isHide", isHidden)
        setResult(RESULT_OK, showSticker)

        finish()

        super.onBackPressed()
    }
}
