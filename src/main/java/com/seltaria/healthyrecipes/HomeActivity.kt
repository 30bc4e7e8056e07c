/*
 * Hosts the bottom-navigation tabs in one fragment container and routes taps from the fragments to
 * other screens through its public open methods. onCreate makes sure the shared catalogue is
 * loaded before any tab reads it. On a fresh start it then shows the home tab and opens the recipe
 * named in the launch intent, if any. Recipes travel to RecipeActivity as a one-element ArrayList
 * under "numRecipe", and searches pass a category code string under "numCategory".
 */
package com.seltaria.healthyrecipes

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.signin.RecipeLoader
import app.signin.SignInFragment
import com.google.firebase.auth.FirebaseAuth
import com.seltaria.healthyrecipes.databinding.ActivityHomeBinding
import holder.AppContextHolder

/** The main screen: home, categories and my-recipes tabs, opened by the splash screen. */
class HomeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHomeBinding
    private var dayFragment: DayRecipeFragment? = null
    private var categoriesFragment: RecipeCategoriesFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.appContext = applicationContext
        // Loads only when empty, so a catalogue already filled by another screen is reused and not
        // read again.
        if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(this).load()
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }
        // Skipped on recreation: the fragment manager restores the shown fragment itself, and the
        // linked recipe must not open a second time.
        if (savedInstanceState == null) {
            showTab(R.id.nav_home)
            openNumRecipe(intent.getStringExtra("numOpenRecipe"))
        }
    }

    /** The day recipe and categories tabs keep their fragment; my recipes follows the sign-in state. */
    private fun showTab(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            // The categories fragment is created once and then reused on every later tap of its
            // tab.
            R.id.nav_categories -> categoriesFragment ?: RecipeCategoriesFragment().also { categoriesFragment = it }
            R.id.nav_my_recipes ->
                if (FirebaseAuth.getInstance().currentUser != null) FavoritesFragment() else SignInFragment()
            else -> dayFragment ?: DayRecipeFragment().also {
                // -1 when the launch intent carries no dayRecipe extra.
                it.arguments = Bundle().apply { putInt("numDay", intent.getIntExtra("dayRecipe", -1)) }
                dayFragment = it
            }
        }
        // replace removes whatever fragment is showing. The cached fragments are re-added, while
        // the my-recipes one is built new each time.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    /** numOpenRecipe is a recipe number from a push, a link or the day's recipe; "" and "null" open nothing. */
    private fun openNumRecipe(numOpenRecipe: String?) {
        if (numOpenRecipe.isNullOrEmpty() || numOpenRecipe == "null") return
        // Both sides are padded to six digits, so "4" and "000004" match. The first match wins,
        // and an unknown number opens nothing.
        val index = ArrayStore.recipes.indexOfFirst { it.number.padStart(6, '0') == numOpenRecipe.padStart(6, '0') }
        if (index >= 0) openRecipe(index)
    }

    fun openRecipe(index: Int) {
        val intent = Intent(this, RecipeActivity::class.java)
        // index must lie within ArrayStore.recipes; an out-of-range value throws.
        intent.putExtra("numRecipe", arrayListOf(ArrayStore.recipes[index]))
        startActivity(intent)
    }

    /**
     * The code travels as a string, so category 100 becomes "100".
     */
    fun openCategory(code: Int) = openSearch(code.toString())

    fun openSearch(code: String) {
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra("numCategory", code)
        startActivity(intent)
    }

    fun openAccount() = startActivity(Intent(this, AccountActivity::class.java))

    fun openSendRecipe() = startActivity(Intent(this, SendRecipeActivity::class.java))

    /** Leaves the my-recipes tab for home once the current transaction is done. */
    fun goBackDelayed() {
        // Setting selectedItemId fires the navigation listener, which swaps in the home fragment
        // after 300 ms.
        Handler(Looper.getMainLooper()).postDelayed({ binding.bottomNavigation.selectedItemId = R.id.nav_home }, 300)
    }

    /** Back from another tab returns to home; from home it leaves the app. */
    override fun onBackPressed() {
        if (binding.bottomNavigation.selectedItemId != R.id.nav_home) {
            // Goes through the same listener, so the home fragment replaces the current tab.
            binding.bottomNavigation.selectedItemId = R.id.nav_home
        } else {
            super.onBackPressed()
        }
    }
}
