package app.signin

import java.io.Serializable

/** One catalogue recipe, as read from the recipe data file. */
class Recipe(
    var index: Int = 0,
    var number: String = "",
    var title: String = "",
    var ingredients: String = "",
    var directions: String = "",
    var category: Int = 0,
    var categoryName: String = "",
    var nutrition: String = "",
    var userId: String = "",
    var author: String = "",
    var categoriesFlag: Int = 0,
    var newRecipesFlag: Int = 0
) : Serializable
