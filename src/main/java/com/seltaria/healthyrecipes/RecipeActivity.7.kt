package com.seltaria.healthyrecipes

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.signin.ColorRes
import app.signin.DrawableRes
import app.signin.StringRes
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import databinding.AnimationHolder
import databinding.FavoritesManager
import kotlin.jvm.internal.Ref
import org.json.JSONArray

public class RecipeActivity : AppCompatActivity() {

    /**
     * The ad view is held in the companion, so one value is shared by every instance of this
     * activity and outlives any single one.
     */
    companion object {
        private var adView: AdView? = null

        fun getAdView(): AdView? {
            return adView
        }

        fun setAdView(view: AdView?) {
            adView = view
        }
    }

    private lateinit var interstitialAd: InterstitialAd
    private lateinit var maxAdView: MaxAdView
    private lateinit var auth: FirebaseAuth
    private var categoryList: ArrayList<Any> = arrayListOf()
    private lateinit var layoutManager: LinearLayoutManager
    private var timestamp: Long = 0
    private var scrollPosition: Int = 0
    private lateinit var mSettings: SharedPreferences
    private lateinit var menuItem: MenuItem
    private var reviewKol: Int = 0
    private var mark: Float = 0F
    private var isLoaded: Boolean = false
    private lateinit var binding: FavoritesManager

    private val preferencesName: String
    private val shoppingKey: String
    private val ratingKey: String
    private val reviewsKey: String

    private lateinit var shareText: String

    private lateinit var currentTitle: String
    private lateinit var currentDescription: String

    private val ingredientLines = ArrayList<Any>()

    private val descriptionLines = ArrayList<Any>()

    private lateinit var favoriteList: ArrayList<Any>

    private lateinit var recNum: String

    private var tipIndex: Int = 0

    private lateinit var directionsJson: JSONArray

    private var hideIndex: Int = 0

    inner class RecipeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val typeHeader: Int
        val typeFooter: Int
        val typeSpacer: Int

        /**
         * The frame info is ignored, so the same accent tint applies on every frame. SRC_ATOP
         * colours only the pixels the animation already draws.
         */
        private fun accentTintFilterA(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun primaryTintFilterB(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onBackClick(view: View) {
            scrollToTop()
        }

        private fun onReloadClick(view: View) {
            reloadContent()
        }

        private fun onCartClick(position: Int, holder: RecipeViewHolder, view: View) {
            // The map must already hold an entry for this position, or the !! throws. The entry
            // flips between true and false, and the icon follows it.
            if (checkedStates[position]!!) {
                holder.cartIcon!!.setImageResource(DrawableRes.cartEmpty)
                checkedStates[position] = false
                logErrorCheck(getString(StringRes.dellIngInshoppingCart))
                saveShoppingList()
                // itemCount - 2 is the second-to-last row. It is rebound after every toggle,
                // either way, so it reflects the new shopping state.
                notifyItemChanged(itemCount - 2)
            }
            else {
                holder.cartIcon!!.setImageResource(DrawableRes.cartFull)
                checkedStates[position] = true
                logErrorCheck(getString(StringRes.addIngInshoppingCart))
                saveShoppingList()
                notifyItemChanged(itemCount - 2)
            }
        }

        private fun onFavoriteClick(holder: RecipeViewHolder, view: View) {
            playAnimation(holder.animationView)
        }

        private fun primaryTintFilterG(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onPrintClick(view: View) {
            printRecipe()
        }

        private fun accentTintFilterH(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onPrintButtonClick(view: View) {
            printRecipe()
        }

        private fun onRatingsClick(view: View) {
            reloadRatings()
        }

        private fun onCategoryClick(view: View) {
            logAnalyticsCheck(
                "open_category_from_recipe",
                "category",
                "open_category_from_recipe"
            )
            val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
            // The category screen receives the first recipe's recNum under "num", and "isVisible"
            // is set to false.
            intent.putExtra("num", recipe[0].recNum)
            intent.putExtra("isVisible", false)
            startActivity(intent)
        }

        private fun onShoppingCartClick(view: View) {
            openShoppingCart()
        }

        private fun onKcalClick(view: View) {
            openKcal()
        }

        private fun onFirstMoreRecipeClick(view: View) {
            // moreRecipes holds positions into getRecipes(), and loadRecipe is given that recipe's
            // own index, not the position.
            loadRecipe(ArrayStore.holder.getRecipes()[moreRecipes[0]].index)
        }

        private fun primaryTintFilterO(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun accentTintFilterP(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onShareClick(view: View) {
            shareRecipe()
        }

        // Favorites are kept as padded recipe numbers, each followed by "*"
        private fun onFirstMoreFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: AnimationHolder,
            view: View
        ) {
            val editor = mSettings.edit()

            // The check uses the padded number without its "*", so "000012*000034*" counts as
            // containing "000034".
            if (favoritesNumbers.element.contains(
                    padToSix(ArrayStore.holder.getRecipes()[moreRecipes[0]].number.toString())
                )
            ) {
                // A negative speed plays the animation backwards at four times normal speed,
                // returning the heart to its unfilled state.
                bindMore.firstFavorite.setSpeed(-4f)
                bindMore.firstFavorite.playAnimation()

                // KeyPath("**") matches every layer, so the whole animation is recoloured.
                bindMore.firstFavorite.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    accentTintFilterS(frameInfo)
                }

                // The "*" is removed together with the number. Removing only the number would
                // leave a stray separator in the in-memory string.
                val newFavorites = favoritesNumbers.element.replace(
                    padToSix(ArrayStore.holder.getRecipes()[moreRecipes[0]].number.toString()) + "*",
                    ""
                )
                // Writing through the ObjectRef makes the change visible to the caller, so the
                // next tap on this button sees the updated state.
                favoritesNumbers.element = newFavorites

                // The stored and remote copies carry no separators. Only the in-memory string
                // keeps the "*" after each number. For example, "000012*" becomes "000012".
                val favoritesAll = newFavorites.replace("*", "")

                setCurrentRecipeTitle(favoritesAll)

                // apply() writes to disk asynchronously, and its result is not checked.
                editor.putString(recipeKey, favoritesAll)

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")

                mFirebaseAnalytics.logEvent(
                    "dell_from_wishlist",
                    bundle
                )

                // The remote copy is only updated when a database reference exists. Otherwise just
                // the local preference changes.
                if (myDatabaseRef != null) {
                    myDatabaseRef!!.setValue(favoritesAll)
                }
                // The cast to String requires the resource to be plain text.
                val fav = getText(StringRes.removedFromFavorites) as String
                logErrorCheck(fav)

            } else {

                // A positive speed plays the heart forward at four times normal speed, marking the
                // recipe as a favourite.
                bindMore.firstFavorite.setSpeed(4f)
                bindMore.firstFavorite.playAnimation()

                bindMore.firstFavorite.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    primaryTintFilterT(frameInfo)
                }

                // The saved value is built from the separator-free form, with the new number added
                // to the end of it. For example, "000012*" plus "000034" gives "000012000034".
                val favoriteNumber = favoritesNumbers.element.replace("*", "")

                val newFavorite =
                    favoriteNumber +
                            padToSix(ArrayStore.holder.getRecipes()[moreRecipes[0]].number.toString())

                setCurrentRecipeTitle(newFavorite)

                editor.putString(
                    recipeKey,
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

                if (myDatabaseRef != null) {
                    myDatabaseRef!!.setValue(newFavorite)
                }

                // The in-memory string is extended only after persisting, and it gets the "*" that
                // the saved value lacks. That keeps both forms in their own format.
                favoritesNumbers.element += padToSix(
                    ArrayStore.holder.getRecipes()[moreRecipes[0]].number.toString()
                ) + "*"

                val fav = getText(StringRes.addedToFavorites) as String
                logErrorCheck(fav)
            }
        }

        private fun accentTintFilterS(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun primaryTintFilterT(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * This mirrors the first suggestion, using the second slot of moreRecipes.
         */
        private fun onSecondMoreRecipeClick(view: View) {
            loadRecipe(ArrayStore.holder.getRecipes()[moreRecipes[1]].index)
        }

        private fun primaryTintFilterV(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun accentTintFilterW(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Favorites are kept as padded recipe numbers, each followed by "*"
        private fun onSecondMoreFavoriteClick(
            favoritesNumbers: Ref.ObjectRef<String>,
            bindMore: AnimationHolder,
            view: View
        ) {
            val editor = mSettings.edit()

            // This is the same toggle as for the first suggestion, but keyed on moreRecipes[1] and
            // the second heart.
            if (favoritesNumbers.element.contains(
                    padToSix(ArrayStore.holder.getRecipes()[moreRecipes[1]].number.toString())
                )
            ) {
                bindMore.secondFavorite.setSpeed(-4f)
                bindMore.secondFavorite.playAnimation()

                bindMore.secondFavorite.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    accentTintFilterY(frameInfo)
                }

                // As above, the number and its "*" are removed together, so the separators stay
                // paired with their numbers.
                val newFavorites = favoritesNumbers.element.replace(
                    padToSix(ArrayStore.holder.getRecipes()[moreRecipes[1]].number.toString()) + "*",
                    ""
                )
                favoritesNumbers.element = newFavorites

                val favoritesAll = newFavorites.replace("*", "")

                setCurrentRecipeTitle(favoritesAll)

                editor.putString(recipeKey, favoritesAll)

                editor.apply()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")

                mFirebaseAnalytics.logEvent(
                    "dell_from_wishlist",
                    bundle
                )

                if (myDatabaseRef != null) {
                    myDatabaseRef!!.setValue(favoritesAll)
                }
                val fav = getText(StringRes.removedFromFavorites) as String
                logErrorCheck(fav)

            } else {

                bindMore.secondFavorite.setSpeed(4f)
                bindMore.secondFavorite.playAnimation()

                bindMore.secondFavorite.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo: LottieFrameInfo<ColorFilter> ->
                    primaryTintFilterZ(frameInfo)
                }

                // Stripping every "*" yields the separator-free form, which is what gets stored
                // locally and remotely.
                val favoriteNumber = favoritesNumbers.element.replace("*", "")

                val newFavorite =
                    favoriteNumber +
                            padToSix(ArrayStore.holder.getRecipes()[moreRecipes[1]].number.toString())

                setCurrentRecipeTitle(newFavorite)

                editor.putString(
                    recipeKey,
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

                if (myDatabaseRef != null) {
                    myDatabaseRef!!.setValue(newFavorite)
                }

                // The in-memory string is updated last, after the preference and the remote value
                // are written from the star-free form.
                favoritesNumbers.element += padToSix(
                    ArrayStore.holder.getRecipes()[moreRecipes[1]].number.toString()
                ) + "*"

                val fav = getText(StringRes.addedToFavorites) as String
                logErrorCheck(fav)
            }
        }

        private fun accentTintFilterY(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.accent),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun primaryTintFilterZ(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(appContext, ColorRes.primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}
