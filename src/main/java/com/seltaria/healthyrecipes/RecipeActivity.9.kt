package com.seltaria.healthyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.hedgehog.ratingbar.RatingBar
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the class RecipeActivity: its fields, the recipe list adapter with its
// view holder, and the companion that holds the shared ad view. Declared in the other parts of
// the class and used here:
// RecipeAdapter.onBindViewHolder2(holder: RecipeActivity.RecipeAdapter.RecipeViewHolder, position: Int)
class RecipeActivity : AppCompatActivity() {

 private var interstitialAd: InterstitialAd? = null
 private var maxAdView: MaxAdView? = null
 private var auth: FirebaseAuth? = null
 private var reviewsList: ArrayList<*>? = null
 private var adapter: RecyclerView.Adapter<*>? = null
 private var ingredientsObject: JSONObject? = null
 private var databaseReference: com.google.firebase.database.b_2? = null
 private var isFavorite: Boolean = false
 private lateinit var moreRecipes: ArrayList<Recipe.RecipeModel>
 private var layoutManager: LinearLayoutManager? = null
 private var time: Long = 0
 private var scrollPosition: Int = 0
 private lateinit var prefs: SharedPreferences
 private lateinit var sharedPreferences: SharedPreferences
 private var menuItem: MenuItem? = null
 private var reviewKol: Int = 0
 private var mark: Float = 0.0f
 private var context: Context? = null
 private var isLoaded: Boolean = false
 private var isFavorite2: Boolean = false
 private var isInMyMade: Boolean = false
 private var listRef: com.google.firebase.database.b_2? = null

 private val prefsName: String
 private val favoritesKey: String
 private val madeKey: String
 private val reviewsKey: String
 private val requestCode: Int
 private var recipeId: String? = null
 private var recipeName: String? = null
 private var imageUrl: String? = null
 private val recipeItems: ArrayList<Any>
 private var categoryName: String? = null
 private var authorId: String? = null
 private var authorName: String? = null
 private var authorPhoto: String? = null
 private var userId: String? = null
 private var language: String? = null
 private var directions: JSONArray? = null
 private var ingredients: JSONArray? = null
 private var selectedIndex: Int = 0
 private var checkedStates: HashMap<Int, Boolean>? = null
 private lateinit var favoriteList: ArrayList<String>
 private var kolFeeds: ArrayList<UpdatePollActivity.UpdatesModel>? = null
 private var tipText: String? = null
 private var favoritesJson: JSONArray? = null
 private var tipIndex: Int = 0
 private var directionsJson: JSONArray? = null
 private var hideIndex: Int = 0

 companion object {
  /**
   * As a companion member, this one ad view is shared by every RecipeActivity instance, not held
   * by each one.
   */
  var adView: AdView? = null
 }

 /**
  * items may be null, and getItemCount then treats it as empty.
  */
 inner class RecipeAdapter(private val items: ArrayList<Recipe.RecipeModel>?, val headerType: Int, val footerCount: Int,
                           val firstRecipeType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun getItemCount(): Int {
   return if (items == null)
    3 else if (items.size == 0)
    // Three rows are always added around the items: a header, the first-recipe row and the footer.
    // For example, 4 items give 7 rows, and a null or empty list still gives 3.
    3 else items.size + 3
  }

  /**
   * Row layout: 0 is the header, itemCount - 2 is the first-recipe row, itemCount - 1 is the
   * footer, and every row in between uses the default type. With 7 rows, 1..4 are default, 5 is
   * first-recipe and 6 is the footer. With 3 rows there are no default rows.
   */
  override fun getItemViewType(position: Int): Int {
   if (position == 0) {
    return headerType
   }
   if (position == itemCount - 2) {
    return firstRecipeType
   }
   if (position == itemCount - 1) {
    return footerCount
   }


   // The default type is 0. headerType, footerCount and firstRecipeType must differ from 0 and
   // from each other, or onCreateViewHolder inflates the wrong layout for a row.
   return super.getItemViewType(position)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
   val layoutInflater = LayoutInflater.from(parent.context)
   // The order of checks settles any clash between equal type values: header wins, then footer,
   // then first-recipe.
   return when {
    viewType == headerType -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_header, parent, false), viewType)
    }
    viewType == footerCount -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.footer_recipe, parent, false), viewType)
    }
    viewType == firstRecipeType -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_first, parent, false), viewType)
    }
    else -> {
     RecipeViewHolder(layoutInflater.inflate(R.layout.recipe_ing, parent, false), viewType)
    }
   }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
   // Every holder comes from onCreateViewHolder, so the cast to RecipeViewHolder holds. Binding is
   // done by onBindViewHolder2.
   onBindViewHolder2((holder as RecipeViewHolder?)!!, position)
  }

  /**
   * Only the views of this holder's own viewType are looked up. Reading a lateinit view that
   * belongs to another row type throws UninitializedPropertyAccessException.
   */
  inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
   // header
   lateinit var buttonAll: TextView

   // recipe_ing
   var extraText: TextView? = null
    private set
   var extraImage: ImageView? = null
    private set

   // footer
   lateinit var buttonPlanFooter: TextView
   lateinit var moreLayout: LinearLayout
   lateinit var buttonUp: Button
   lateinit var directionLayout: LinearLayout

   // recipe first
   lateinit var nameCategory: TextView
   lateinit var imageCategory: ImageView
   lateinit var title: TextView
   lateinit var imageRecipe: ImageView
   lateinit var prot: TextView
   lateinit var fat: TextView
   lateinit var carb: TextView
   lateinit var kcal: TextView
   lateinit var kol: TextView
   lateinit var mark: TextView
   lateinit var rating: RatingBar
   lateinit var calend: TextView
   lateinit var made: TextView
   lateinit var favor: LottieAnimationView
   lateinit var authorPhoto: ImageView
   lateinit var authorName: TextView
   lateinit var authotLayout: RelativeLayout
   lateinit var buttonRead: TextView
   lateinit var buttonWrite: Button
   lateinit var kolMarks: TextView
   lateinit var reviewsLayout:LinearLayout
   lateinit var rateView: RelativeLayout
   lateinit var kcalLayout: ConstraintLayout
   lateinit var cardTip: LinearLayout
   lateinit var categoryLayout: CardView
   lateinit var portions: TextView
   lateinit var portionLayout: ConstraintLayout

   init {
    when {
     viewType == firstRecipeType -> {
      title = view.findViewById(R.id.textTitle)
      imageRecipe = view.findViewById(R.id.imageRecipe)
      prot = view.findViewById(R.id.textProt)
      fat = view.findViewById(R.id.textFat)
      carb = view.findViewById(R.id.textCarb)
      kcal = view.findViewById(R.id.textKcal)
       kcalLayout = view.findViewById(R.id.kcalLayout)
       portions = view.findViewById(R.id.kolPortion)
       portionLayout = view.findViewById(R.id.portionLayout)
       mark = view.findViewById(R.id.textMark)
      kol = view.findViewById(R.id.textKol)
      rating = view.findViewById(R.id.ratingBar)
       rateView = view.findViewById(R.id.rateLayout)
      calend = view.findViewById(R.id.textCalendar)
      made = view.findViewById(R.id.textMade)
      favor = view.findViewById(R.id.buttonFavor)
      authorPhoto = view.findViewById(R.id.photoUser)
      authorName = view.findViewById(R.id.nameUser)
      authotLayout = view.findViewById(R.id.authorLayout)
      buttonRead = view.findViewById(R.id.buttonReadAll)
      buttonWrite = view.findViewById(R.id.addLayout)
      kolMarks = view.findViewById(R.id.textMarks)
      reviewsLayout = view.findViewById(R.id.reviewsLayout)
     imageCategory = view.findViewById(R.id.imageCategory)
      nameCategory = view.findViewById(R.id.nameCategory)
      categoryLayout = view.findViewById(R.id.categoryLayout)
      cardTip = view.findViewById(R.id.cardAddTip)
    }
     viewType == footerCount -> {
      buttonPlanFooter = view.findViewById(R.id.buttonPlanFooter)
      directionLayout = view.findViewById(R.id.directionsLayout)
      moreLayout = view.findViewById(R.id.moreLayout)
      buttonUp = view.findViewById(R.id.buttonUp)
    }
     viewType == headerType -> {
      buttonAll = view.findViewById(R.id.buttonAll)
    }
    else -> {
      extraText = view.findViewById(R.id.textIngredient)
      extraImage = view.findViewById(R.id.imageIngredient)
    }
    }
   }

  }

 }
}
