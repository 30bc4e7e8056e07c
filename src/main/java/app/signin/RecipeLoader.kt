/*
 * Loads the recipe catalogue from a JSON array into Recipe objects. Each object's index is its
 * position in that array, and that position is what screens use to find it again in
 * ArrayStore.recipes.
 */
package app.signin

import android.content.Context
import com.seltaria.healthyrecipes.R
import org.json.JSONArray
import java.io.File

/** Reads the recipe data: the finished (read-only) download from the splash, else the bundled copy. */
class RecipeLoader(private val context: Context) {
    fun load(): ArrayList<Recipe> {
        val name = context.getString(R.string.update_name)
        val file = File("data/data/${context.packageName}/$name")
        // A downloaded copy that is still writable counts as unfinished and is ignored. Only a
        // read-only one replaces the bundled asset of the same name.
        val text = if (file.exists() && !file.canWrite()) file.readText()
        else context.assets.open(name).bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val recipes = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // The opt getters give "" or 0 for missing keys, so an entry with few fields still
            // yields a Recipe instead of throwing.
            recipes.add(Recipe(i, item.optString("number"), item.optString("title"), item.optString("ingredients"),
                item.optString("directions"), item.optInt("category"), item.optString("categoryName"),
                item.optString("nutrition"), item.optString("userId"), item.optString("author"),
                item.optInt("categoriesFlag"), item.optInt("newRecipesFlag")))
        }
        return recipes
    }
}
