package com.seltaria.healthyrecipes

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import app.signin.ColorRes
import app.signin.StringRes
import databinding.AnimationHolder
import k.x_2
import kotlin.jvm.internal.Ref

class RecipeActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null
    private var auth: FirebaseAuth? = null

    private var isFavorite = false
    private lateinit var layoutManager: LinearLayoutManager
    private val favoritesKey2: String
    private val imageUrl: String
    private var recipeName: String? = null
    private var currentTitle: String? = null
    private var currentDescription: String? = null
    private val ingredientLines: ArrayList<String>
    private lateinit var favoriteList: ArrayList<String>


    companion object {
        // Shared AdView instance so it can persist across Activity recreations
        private var sharedAdView: AdView? = null

        fun getAd(): AdView? = sharedAdView

        fun setSharedAd(ad: AdView?) {
            sharedAdView = ad
        }
    }

    /**
     * Adapter for totalItems rows. Each row maps to recipes through moreRecipes: the first slot
     * uses moreRecipes[position], the second uses moreRecipes[position + 2], and the "more
     * recipes" block always uses moreRecipes[3], whatever the position.
     */
    inner class RecipeAdapter(
        private val totalItems: Int
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Colour filters for the favourite icons of the "more recipes" block
        private fun extraFavoriteTint(frameInfo: x.b_2): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun firstDefaultTint(frameInfo: x.b_2): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.defaultTint),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun firstFavoriteTint(frameInfo: x.b_2): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun secondDefaultTint(frameInfo: x.b_2): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.defaultTint),
                PorterDuff.Mode.SRC_ATOP)
        }

        private fun secondFavoriteTint(frameInfo: x.b_2): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                PorterDuff.Mode.SRC_ATOP)
        }

        // Toggles the recipe at moreRecipes[3] in the favourites
        private fun onExtraFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, bindMore: AnimationHolder, view: View) {
            // favoritesNumbers.element stores each favourite as its padded number followed by "*".
            // The value saved under favoritesKey2 and sent to favoritesRef has every "*" removed.
            // The other two favourite handlers follow the same rules.
            val editor = mSettings.edit()
            // Membership is a plain substring test on the padded number, so the remove branch runs
            // whenever that text appears anywhere in the in-memory string.
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()))) {
                // Removing runs the animation at -4f and adding runs it at 4f, so the two
                // directions mirror each other.
                bindMore.lottieExtra.setSpeed(-4f)
                bindMore.lottieExtra.w()
                bindMore.lottieExtra.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()) + "*", "")
                // For example, with "A*B*" in memory, removing A leaves "B*" here, and "B" is what
                // gets saved and sent.
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                recipeTitle = updatedFavorites
                // apply() writes to disk in the background. Readers of mSettings see the new value
                // at once, but it may not be on disk yet.
                editor.putString(favoritesKey2, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                // The remote copy is updated only when favoritesRef is set. The local preference
                // is saved either way.
                if (favoritesRef != null) {
                    favoritesRef!!.l(updatedFavorites)
                }
                logError(getText(StringRes.removedFromFavorites) as String)
            } else {
                bindMore.lottieExtra.setSpeed(4f)
                bindMore.lottieExtra.w()
                bindMore.lottieExtra.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.defaultTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // The saved value is built before the new entry is added to the in-memory string.
                // Storage gets the existing favourites without "*" plus the new padded number,
                // also without "*".
                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString())
                // recipeTitle always gets the same string that is saved, never the in-memory form
                // with "*".
                recipeTitle = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey2, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.l(newRecipe)
                }
                // The "*" goes only into the in-memory copy. It ends each entry so that removal
                // can match "number*" exactly.
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[3]].number.toString()) + "*"
                logError(getText(StringRes.addedToFavorites) as String)
            }
        }

        private fun onFirstRecipeClick(position: Int, view: View) {
            // This needs moreRecipes to have an entry at position. Opening and favouriting must
            // use the same index, or a tap opens one recipe and favourites another.
            loadRecipe(ArrayStore.recipes[moreRecipes[position]].index)
        }

        private fun onMoreClick(view: View) {
            onMoreClicked()
        }

        // Toggles the recipe at moreRecipes[position] in the favourites
        private fun onFirstFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, position: Int, bindMore: AnimationHolder, view: View) {
            // The format and the order of steps match onExtraFavoriteClick. Only the animation
            // view and the index differ.
            val editor = mSettings.edit()
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()))) {
                bindMore.lottieFirst.setSpeed(-4f)
                bindMore.lottieFirst.w()
                bindMore.lottieFirst.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()) + "*", "")
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                recipeTitle = updatedFavorites
                editor.putString(favoritesKey2, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.l(updatedFavorites)
                }
                logError(getText(StringRes.removedFromFavorites) as String)
            } else {
                bindMore.lottieFirst.setSpeed(4f)
                bindMore.lottieFirst.w()
                bindMore.lottieFirst.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.defaultTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString())
                recipeTitle = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey2, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.l(newRecipe)
                }
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[position]].number.toString()) + "*"
                logError(getText(StringRes.addedToFavorites) as String)
            }
        }

        private fun onSecondRecipeClick(position: Int, view: View) {
            // The offset 2 must stay equal to secondPosition in onSecondFavoriteClick. moreRecipes
            // needs an entry at position + 2.
            loadRecipe(ArrayStore.recipes[moreRecipes[position + 2]].index)
        }

        private fun onHolderClick(holder: RecipeViewHolder, view: View) {
            onRecipeSelected(holder.x())
        }

        // Toggles the recipe at moreRecipes[position + 2] in the favourites
        private fun onSecondFavoriteClick(favoritesNumbers: Ref.ObjectRef<String>, position: Int, bindMore: AnimationHolder, view: View) {
            val editor = mSettings.edit()
            // Every lookup in this handler goes through secondPosition, so the membership test,
            // removal, save and append all refer to the same recipe.
            val secondPosition = position + 2
            if (favoritesNumbers.element.contains(padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()))) {
                bindMore.lottieSecond.setSpeed(-4f)
                bindMore.lottieSecond.w()
                bindMore.lottieSecond.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.favoriteTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                // Remove from IDs string
                val remaining = favoritesNumbers.element.replace(padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()) + "*", "")
                favoritesNumbers.element = remaining
                val updatedFavorites = remaining.replace("*", "")

                // SAVE for next time
                recipeTitle = updatedFavorites
                editor.putString(favoritesKey2, updatedFavorites)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                }
                mFirebaseAnalytics.logEvent("dell_from_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.l(updatedFavorites)
                }
                logError(getText(StringRes.removedFromFavorites) as String)
            } else {
                bindMore.lottieSecond.setSpeed(4f)
                bindMore.lottieSecond.w()
                bindMore.lottieSecond.j(p.e_2("**"), x_2.K) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, ColorRes.defaultTint),
                        PorterDuff.Mode.SRC_ATOP)
                }

                val removeStars = favoritesNumbers.element.replace("*", "")
                val newRecipe = removeStars + padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString())
                recipeTitle = newRecipe

                // SAVE for next time
                editor.putString(favoritesKey2, newRecipe)
                editor.apply()

                val bundleItem = Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                }
                mFirebaseAnalytics.logEvent("add_to_wishlist", bundleItem)
                if (favoritesRef != null) {
                    favoritesRef!!.l(newRecipe)
                }
                favoritesNumbers.element = favoritesNumbers.element + padToSix(ArrayStore.recipes[moreRecipes[secondPosition]].number.toString()) + "*"
                logError(getText(StringRes.addedToFavorites) as String)
            }
        }
    }
}
