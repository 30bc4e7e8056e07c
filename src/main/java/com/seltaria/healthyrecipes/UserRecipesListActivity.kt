/*
 * Loads the catalogue if it is still empty, filters it into a local list and shows the titles in a
 * plain list. Adapter positions and indices in recipes line up, because the titles are mapped from
 * that same list in the same order. That is how a tapped position finds its recipe.
 */
package com.seltaria.healthyrecipes

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import app.signin.Recipe
import app.signin.RecipeLoader
import com.seltaria.healthyrecipes.databinding.ActivityUserRecipesListBinding

/**
 * A user's recipes, as the my-recipes tab picks them: the catalogue recipes whose userId is the
 * "userUid" extra. A tap opens the recipe.
 */
class UserRecipesListActivity : AppCompatActivity() {
    /**
     * Filled once in onCreate and read by the click listener.
     */
    private val recipes = ArrayList<Recipe>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUserRecipesListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeLoader(this).load()
        }
        // A missing extra gives null. No userId, being a non-null String, equals null, so the list
        // then stays empty.
        val userUid = intent.getStringExtra("userUid")
        for (recipe in ArrayStore.recipes) {
            if (recipe.userId == userUid) recipes.add(recipe)
        }
        binding.recipeList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recipes.map { it.title })
        binding.recipeList.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, RecipeActivity::class.java)
            // Passed the same way HomeActivity.openRecipe does it: a one-element list under
            // numRecipe.
            intent.putExtra("numRecipe", arrayListOf(recipes[position]))
            startActivity(intent)
        }
    }
}
