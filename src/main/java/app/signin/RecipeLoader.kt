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
        val text = if (file.exists() && !file.canWrite()) file.readText()
        else context.assets.open(name).bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val recipes = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            recipes.add(Recipe(i, o.optString("number"), o.optString("title"), o.optString("ingredients"),
                o.optString("directions"), o.optInt("category"), o.optString("categoryName"),
                o.optString("nutrition"), o.optString("userId"), o.optString("author"),
                o.optInt("categoriesFlag"), o.optInt("newRecipesFlag")))
        }
        return recipes
    }
}
