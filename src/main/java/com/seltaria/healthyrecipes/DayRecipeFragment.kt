/*
 * Builds a home screen as one vertical RecyclerView whose rows show the recipe of the day, four
 * category cards, a strip of five random picks from the ten newest recipes and a category grid,
 * all read from ArrayStore.recipes. onCreate picks the day recipe index and the random indices.
 * onCreateView inflates the view once and attaches Firebase Realtime Database listeners whose
 * rating data fills kolRandom, kolStarsRandom, kolFeedNew and kolStarsNew and then asks
 * MainAdapter to rebind rows. On a tablet in landscape MainAdapter puts everything above the grid
 * into one header row. Favorites are a string of six-digit numbers kept in SharedPreferences and,
 * for a signed-in user, in the database; onResume syncs them and every favorite button edits the
 * shared favoritesText.
 */
package com.seltaria.healthyrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import app.signin.NutritionLoader
import app.signin.RecipeImageLoader
import app.signin.RecipeLoader
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Random
import kotlin.math.floor

class DayRecipeFragment : Fragment() {

	/**
	 * Created by bindRecycler in onCreateView; the rating listeners and updateFavoritesView call
	 * notifyItemChanged on it, so it must exist before they run.
	 */
	private lateinit var mAdapter: MainAdapter
	private lateinit var mDatabase: DatabaseReference
	private lateinit var mAuth: FirebaseAuth
	/**
	 * Set in onResume only when a user is signed in; every favorite toggle writes to it only when
	 * it is non-null.
	 */
	private var favoritesRef: DatabaseReference? = null
	private var favoritesListener: ValueEventListener? = null
	/**
	 * Each rating reference is paired with its listener so that onDestroy can detach all of them.
	 */
	private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
	private lateinit var mSettings: SharedPreferences
	private var viewMain: View? = null
	/**
	 * Indices into ArrayStore.recipes for the random strip, five entries after a fresh onCreate;
	 * saved in onSaveInstanceState and read back by restoreState.
	 */
	private lateinit var listRandom: ArrayList<Int>
	/**
	 * Rating count for each entry of listRandom, matched by index; it stays zero until that
	 * recipe's database node answers.
	 */
	private lateinit var kolFeedNew: ArrayList<Int>
	/**
	 * Average mark for each entry of listRandom, matched by index, and shown through roundUp.
	 */
	private lateinit var kolStarsNew: ArrayList<Float>
	private val favoritesKey = "numbers"
	/**
	 * In memory each six-digit favorite is followed by '*', e.g. "000042*000007*"; the copies in
	 * preferences and in the database hold the same digits without stars.
	 */
	private var favoritesText: String? = ""
	/**
	 * Rating count and mark of the day recipe, written by the first listener in onCreateView and
	 * shown in the day row.
	 */
	private var kolRandom = 0
	private var kolStarsRandom = 0f
	/**
	 * Scratch value for the random picks in onCreate; afterwards it holds the last index picked.
	 */
	private var randomIndex = 0
	/**
	 * Index into ArrayStore.recipes of the recipe shown as the recipe of the day.
	 */
	private var numDay = 0
	/**
	 * Captured in onAttach; isTabletLandscape and many bind paths dereference it with !!, so they
	 * only work while the fragment is attached.
	 */
	private var con: Context? = null
	/**
	 * Read from Remote Config in onCreate; when true, rows list the ingredients joined with ", ",
	 * otherwise they show counts of ingredient and direction lines.
	 */
	private var showIngredients = false

	/**
	 * Outer list adapter. Its dataset only fixes the row count: bindRecycler passes one entry,
	 * giving four rows on a phone (category cards, day recipe, random strip, category grid) and
	 * two in tablet landscape (combined header, category grid).
	 */
	inner class MainAdapter(private val mDataset: ArrayList<Map<String, CharSequence>>) :
		RecyclerView.Adapter<MainAdapter.MainViewHolder>() {

		/**
		 * Pool given to the nested category and strip lists; each holder whose init calls
		 * setRecycledViewPool replaces it with a fresh one.
		 */
		private var viewPool: RecyclerView.RecycledViewPool? = null
		private val typeDay = 1
		private val typeCategories = 2
		private val typeNew = 3

		/**
		 * Finds only the views belonging to the layout that onCreateViewHolder inflated for this
		 * viewType and leaves the rest null, so binding code dereferences with !! just the views
		 * its row has.
		 */
		inner class MainViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

			var headerText: TextView? = null
				private set
			var recipesList: RecyclerView? = null
				private set
			var randomRecipesList: RecyclerView? = null
				private set
			var categoryTitle: TextView? = null
				private set
			var dayFooter: TextView? = null
				private set
			var cardCategory1: CardView? = null
				private set
			var cardCategory2: CardView? = null
				private set
			var cardCategory3: CardView? = null
				private set
			var cardCategory4: CardView? = null
				private set
			var textTitle: TextView? = null
				private set
			var imageRecipe: ImageView? = null
				private set
			var textKol: TextView? = null
				private set
			var textMark: TextView? = null
				private set
			var cardDay: CardView? = null
				private set
			var textIngredients: TextView? = null
				private set
			var buttonFavor: LottieAnimationView? = null
				private set
			var buttonOpen: Button? = null
				private set
			lateinit var topLayout: LinearLayout

			init {
				// In tablet landscape type 1 is the empty header container that onBindViewHolder
				// fills by hand; any other type is the category grid.
				if (isTabletLandscape()) {
					if (viewType == 1) {
						topLayout = itemView.findViewById(R.id.headerLayout)
					} else {
						headerText = itemView.findViewById(R.id.new_recipes_title)
						recipesList = itemView.findViewById(R.id.recycleView)
						setRecycledViewPool(RecyclerView.RecycledViewPool())
					}
				} else {
					when (viewType) {
						1 -> {
							textTitle = itemView.findViewById(R.id.textTitle)
							imageRecipe = itemView.findViewById(R.id.imageRecipe)
							textKol = itemView.findViewById(R.id.textKol)
							textMark = itemView.findViewById(R.id.textMark)
							cardDay = itemView.findViewById(R.id.card_view_day)
							textIngredients = itemView.findViewById(R.id.textIngredients)
							buttonFavor = itemView.findViewById(R.id.buttonFavor)
							buttonOpen = itemView.findViewById(R.id.button_open)
						}
						2 -> {
							cardCategory1 = itemView.findViewById(R.id.card_category1)
							cardCategory2 = itemView.findViewById(R.id.card_category2)
							cardCategory3 = itemView.findViewById(R.id.card_category3)
							cardCategory4 = itemView.findViewById(R.id.card_category4)
						}
						3 -> {
							headerText = itemView.findViewById(R.id.new_recipes_title)
							randomRecipesList = itemView.findViewById(R.id.recycleView)
							categoryTitle = itemView.findViewById(R.id.category_title)
							setRecycledViewPool(RecyclerView.RecycledViewPool())
							dayFooter = itemView.findViewById(R.id.day_footer)
						}
						else -> {
							// Reached for viewType 0, which getItemViewType returns for row 3, the
							// category grid.
							headerText = itemView.findViewById(R.id.new_recipes_title)
							recipesList = itemView.findViewById(R.id.recycleView)
							setRecycledViewPool(RecyclerView.RecycledViewPool())
						}
					}
				}
			}
		}

		/**
		 * Example on a phone: a one-entry dataset gives 1 + 3 = 4 rows, and an empty one still
		 * gives 3; in tablet landscape one entry gives 2 rows.
		 */
		override fun getItemCount(): Int {
			return if (isTabletLandscape()) {
				if (mDataset.size != 0) mDataset.size + 1 else 1
			} else {
				if (mDataset.size != 0) mDataset.size + 3 else 3
			}
		}

		/**
		 * Positions not listed fall through to super, which returns 0, so the grid row gets type
		 * 0.
		 */
		override fun getItemViewType(position: Int): Int {
			return if (isTabletLandscape()) {
				if (position == 0) this.typeDay else super.getItemViewType(position)
			} else when (position) {
				0 -> this.typeCategories
				1 -> this.typeDay
				2 -> this.typeNew
				else -> super.getItemViewType(position)
			}
		}

		/**
		 * Type 3 reuses fragment_recipes for the random strip and type 0 uses
		 * fragment_new_recipes_new for the grid; the holder then looks up matching views by the
		 * same type.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
			return if (isTabletLandscape()) {
				val layout: View
				if (viewType == 1) {
					layout = LayoutInflater.from(parent.context)
						.inflate(R.layout.list_item_header, parent, false)
				} else {
					layout = LayoutInflater.from(parent.context)
						.inflate(R.layout.fragment_new_recipes_new, parent, false)
				}
				MainViewHolder(layout, viewType)
			} else {
				when (viewType) {
					1 -> MainViewHolder(
						LayoutInflater.from(parent.context)
							.inflate(R.layout.list_item_day_new, parent, false), viewType
					)
					2 -> MainViewHolder(
						LayoutInflater.from(parent.context)
							.inflate(R.layout.list_item_categories, parent, false), viewType
					)
					3 -> MainViewHolder(
						LayoutInflater.from(parent.context)
							.inflate(R.layout.fragment_recipes, parent, false), viewType
					)
					else -> MainViewHolder(
						LayoutInflater.from(parent.context)
							.inflate(R.layout.fragment_new_recipes_new, parent, false), viewType
					)
				}
			}
		}

		override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
			if (isTabletLandscape()) {
				if (position == 0) {
					// The header is rebuilt on every bind; without clearing it, each rating
					// arrival that calls notifyItemChanged(0) would stack another copy of the
					// cards, the day recipe and the strip.
					holder.topLayout.removeAllViews()
					// The categoriesFlag of the first recipe switches the four category cards on
					// or off.
					if (ArrayStore.recipes[0].categoriesFlag != 0) {
						val layout = View.inflate(con, R.layout.list_item_categories, null)
						val cardBreakfasts = layout.findViewById<CardView>(R.id.card_category1)
						val cardLunchs = layout.findViewById<CardView>(R.id.card_category2)
						val cardDinner = layout.findViewById<CardView>(R.id.card_category3)
						val cardSupper = layout.findViewById<CardView>(R.id.card_category4)
						cardBreakfasts.setOnClickListener { v ->
							logAnalyticsEvent("open_breakfasts", "categories", "open_breakfasts")
							(activity as HomeActivity).openCategory(100)
						}
						cardLunchs.setOnClickListener { v ->
							logAnalyticsEvent("open_lunchs", "categories", "open_lunchs")
							(activity as HomeActivity).openCategory(102)
						}
						cardDinner.setOnClickListener { v ->
							logAnalyticsEvent("open_dinners", "categories", "open_dinners")
							(activity as HomeActivity).openCategory(103)
						}
						cardSupper.setOnClickListener { v ->
							logAnalyticsEvent("open_suppers", "categories", "open_suppers")
							(activity as HomeActivity).openCategory(101)
						}
						Glide.with(context!!)
							.load(R.drawable.cat0)
							.into(layout.findViewById<ImageView>(R.id.image_category1))
						Glide.with(context!!)
							.load(R.drawable.cat2)
							.into(layout.findViewById<ImageView>(R.id.image_category2))
						Glide.with(context!!)
							.load(R.drawable.cat4)
							.into(layout.findViewById<ImageView>(R.id.image_category3))
						Glide.with(context!!)
							.load(R.drawable.cat6)
							.into(layout.findViewById<ImageView>(R.id.image_category4))
						// Every block added to topLayout gets weight 1, so however many blocks the
						// flags allow share the container's space equally.
						val layoutParams = LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
						)
						layoutParams.weight = 1f
						layout.layoutParams = layoutParams
						holder.topLayout.addView(layout)
					}
					val layoutRecipe = View.inflate(con, R.layout.list_item_day_new, null)
					val textTitle =
						layoutRecipe.findViewById<TextView>(R.id.textTitle)
					val imageRecipe =
						layoutRecipe.findViewById<ImageView>(R.id.imageRecipe)
					val textKol = layoutRecipe.findViewById<TextView>(R.id.textKol)
					val textMark = layoutRecipe.findViewById<TextView>(R.id.textMark)
					val cardDay = layoutRecipe.findViewById<CardView>(R.id.card_view_day)
					val textIngredients =
						layoutRecipe.findViewById<TextView>(R.id.textIngredients)
					val buttonFavor = layoutRecipe.findViewById<LottieAnimationView>(R.id.buttonFavor)
					val buttonOpen = layoutRecipe.findViewById<Button>(R.id.button_open)
					// Same binding as the phone's day row, done on views inflated by hand because
					// the header holder has no fields for them.
					textTitle.text = ArrayStore.recipes[numDay].title
					RecipeImageLoader().loadMainImage(
						ArrayStore.recipes[numDay].number.toString(),
						imageRecipe,
						requireActivity()
					)
					cardDay.setOnClickListener { view ->
						logAnalyticsEvent("open_day_recipe", "recipe", "open_day_recipe")
						(activity as HomeActivity).openRecipe(ArrayStore.recipes[numDay].index)
					}
					textKol.text = kolRandom.toString()
					// Whole marks are shown with no decimals and others with one: 4.0 gives "4"
					// and 4.25 gives "4.3".
					if (floor(kolStarsRandom.toDouble()) == kolStarsRandom.toDouble()) {
						textMark.text = String.format(roundUp(kolStarsRandom, 0).toString())
					} else {
						textMark.text = String.format(roundUp(kolStarsRandom, 1).toString())
					}
					if (showIngredients) {
						textIngredients.text = ArrayStore.recipes[numDay].ingredients
							.replace("\n", ", ")
					} else {
						// ingred_text is filled with two line counts from splitCount, e.g.
						// ingredients "a\nb\n" count as 2.
						textIngredients.text = String.format(
							getString(
								R.string.ingred_text,
								splitCount(ArrayStore.recipes[numDay].ingredients),
								splitCount(ArrayStore.recipes[numDay].directions)
							)
						)
					}
					// On tablets the favorite and share buttons are hidden for the day recipe.
					if (resources.getBoolean(R.bool.isTablet)) {
						buttonFavor.visibility = View.GONE
						buttonOpen.visibility = View.GONE
					}
					// Progress 0 is the empty heart; a recipe already in favoritesText jumps to 1,
					// and a color filter on every layer ("**") tints it with the theme color or
					// black.
					buttonFavor.setProgress(0.0f)
					// A plain substring test of the padded six-digit number against the starred
					// favorites string.
					if (favoritesText!!.contains(padNumber(ArrayStore.recipes[numDay].number.toString()))) {
						buttonFavor.addValueCallback(
							KeyPath("**"),
							LottieProperty.COLOR_FILTER
						) { frameInfo ->
							val filter: ColorFilter = PorterDuffColorFilter(
								ContextCompat.getColor(con!!, R.color.colorTheme),
								PorterDuff.Mode.SRC_ATOP
							)
							filter
						}
						buttonFavor.setProgress(1.0f)
					} else {
						buttonFavor.addValueCallback(
							KeyPath("**"),
							LottieProperty.COLOR_FILTER
						) { frameInfo ->
							val filter: ColorFilter = PorterDuffColorFilter(
								ContextCompat.getColor(con!!, R.color.black),
								PorterDuff.Mode.SRC_ATOP
							)
							filter
						}
					}
					// Adding plays the animation forward at speed 4, stores the starless string
					// plus the new number and appends number plus '*' in memory; removing plays it
					// backward at -4 and deletes "number*". Example: with "000042*", adding recipe
					// 7 stores "000042000007" and keeps "000042*000007*".
					buttonFavor.setOnClickListener { view ->
						val editor = mSettings.edit()
						if (favoritesText!!.contains(padNumber(ArrayStore.recipes[numDay].number.toString()))) {
							buttonFavor.speed = -4.0f
							buttonFavor.playAnimation()
							buttonFavor.addValueCallback(
								KeyPath("**"),
								LottieProperty.COLOR_FILTER
							) { frameInfo ->
								val filter: ColorFilter = PorterDuffColorFilter(
									ContextCompat.getColor(con!!, R.color.black),
									PorterDuff.Mode.SRC_ATOP
								)
								filter
							}
							favoritesText = favoritesText!!.replace(padNumber(ArrayStore.recipes[numDay].number.toString()) + "*", "")
							val newFavorites = favoritesText!!.replace("*", "")
							editor.putString(favoritesKey, newFavorites)
							editor.apply()
							// With a signed-in user the database gets the same starless string;
							// the listener from onResume then fires, overwrites preferences and
							// runs updateFavoritesView, which re-inserts the stars.
							if (favoritesRef != null) {
								favoritesRef!!.setValue(newFavorites)
							}
							showSnackbar(getText(R.string.removeTo) as String)
						} else {
							buttonFavor.addValueCallback(
								KeyPath("**"),
								LottieProperty.COLOR_FILTER
							) { frameInfo ->
								val filter: ColorFilter = PorterDuffColorFilter(
									ContextCompat.getColor(con!!, R.color.colorTheme),
									PorterDuff.Mode.SRC_ATOP
								)
								filter
							}
							buttonFavor.speed = 4.0f
							buttonFavor.playAnimation()
							val newFavorites = favoritesText!!.replace("*", "") + padNumber(ArrayStore.recipes[numDay].number.toString())
							editor.putString(favoritesKey, newFavorites)
							editor.apply()
							if (favoritesRef != null) {
								favoritesRef!!.setValue(newFavorites)
							}
							favoritesText = favoritesText + padNumber(ArrayStore.recipes[numDay].number.toString()) + "*"
							showSnackbar(getText(R.string.addTo) as String)
						}
					}
					// Shares the recipe at numDay through a shortened dynamic link.
					buttonOpen.setOnClickListener { view ->
						shareRecipe(ArrayStore.recipes[numDay].number.toString())
					}
					val layoutParams = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
					layoutParams.weight = 1f
					layoutRecipe.layoutParams = layoutParams
					holder.topLayout.addView(layoutRecipe)
					// The newRecipesFlag of the last recipe switches the strip of random picks on
					// or off.
					if (ArrayStore.recipes.last().newRecipesFlag != 0) {
						val layoutCategory = View.inflate(con, R.layout.fragment_recipes, null)
						val textTitle =
							layoutCategory.findViewById<TextView>(R.id.new_recipes_title)
						val recyclerList =
							layoutCategory.findViewById<RecyclerView>(R.id.recycleView)
						val categoryTitle =
							layoutCategory.findViewById<TextView>(R.id.category_title)
						val poolNewRecipes = RecyclerView.RecycledViewPool()
						// fragment_recipes also holds a day card and a footer text; both are
						// hidden here because the day recipe is already its own block.
						layoutCategory.findViewById<CardView>(R.id.day_include).visibility = View.GONE
						layoutCategory.findViewById<TextView>(R.id.day_dou).visibility = View.GONE
						recyclerList.setHasFixedSize(true)
						recyclerList.setRecycledViewPool(poolNewRecipes)
						textTitle.text = getString(R.string.new_recipes_text)
						// A two-column grid with only the first two picks; positions 0 and 1 still
						// match kolFeedNew and kolStarsNew, which RecipeListAdapter reads by
						// position.
						val layoutManager = GridLayoutManager(con!!, 2)
						layoutManager.initialPrefetchItemCount = 3
						recyclerList.layoutManager = layoutManager
						val listNew = ArrayList<Int>()
						for (index in 0..1) {
							listNew.add(listRandom[index])
						}
						val newRecipesAdapter = RecipeListAdapter(listNew)
						recyclerList.adapter = newRecipesAdapter
						categoryTitle.setOnClickListener { v ->
							logAnalyticsEvent("open_new_recipes", "categories", "open_new_recipes")
							(activity as HomeActivity).openCategory(1000)
						}
						val layoutParams2 = LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
						)
						layoutParams2.weight = 1f
						layoutCategory.layoutParams = layoutParams2
						holder.topLayout.addView(layoutCategory)
					}
				} else {
					// The second tablet row is the category grid with four columns.
					holder.headerText!!.text = getText(R.string.categories_text)
					// The five zeros only set the item count; CategoryAdapter binds by position,
					// so the grid shows the first five of its fifteen categories.
					val liPic = ArrayList<Int>()
					liPic.add(0)
					liPic.add(0)
					liPic.add(0)
					liPic.add(0)
					liPic.add(0)
					// viewPool is whichever pool the most recently created holder set.
					holder.recipesList!!.setRecycledViewPool(viewPool)
					val layoutManager =
						GridLayoutManager(con!!,
							4
						)
					layoutManager.initialPrefetchItemCount = 3
					holder.recipesList!!.layoutManager = layoutManager
					val adapterCategories = CategoryAdapter(liPic)
					holder.recipesList!!.adapter = adapterCategories
				}
			} else if (position == 0) {
				// Phone row 0: the four category cards, switched by the same categoriesFlag.
				if (ArrayStore.recipes[0].categoriesFlag != 0) {
					holder.cardCategory1!!.setOnClickListener { view ->
						logAnalyticsEvent("open_breakfasts", "categories", "open_breakfasts")
						(activity as HomeActivity).openCategory(100)
					}
					holder.cardCategory2!!.setOnClickListener { view ->
						logAnalyticsEvent("open_lunchs", "categories", "open_lunchs")
						(activity as HomeActivity).openCategory(102)
					}
					holder.cardCategory3!!.setOnClickListener { view ->
						logAnalyticsEvent("open_dinners", "categories", "open_dinners")
						(activity as HomeActivity).openCategory(103)
					}
					holder.cardCategory4!!.setOnClickListener { view ->
						logAnalyticsEvent("open_suppers", "categories", "open_suppers")
						(activity as HomeActivity).openCategory(101)
					}
					Glide.with(context!!)
						.load(R.drawable.cat0)
						.into(holder.itemView.findViewById<ImageView>(R.id.image_category1))
					Glide.with(context!!)
						.load(R.drawable.cat2)
						.into(holder.itemView.findViewById<ImageView>(R.id.image_category2))
					Glide.with(context!!)
						.load(R.drawable.cat4)
						.into(holder.itemView.findViewById<ImageView>(R.id.image_category3))
					Glide.with(context!!)
						.load(R.drawable.cat6)
						.into(holder.itemView.findViewById<ImageView>(R.id.image_category4))

				} else {
					// Height 0 plus GONE keeps a disabled row from leaving an empty gap in the
					// list.
					val params = holder.itemView.layoutParams
					params.height = 0
					holder.itemView.layoutParams = params
					holder.itemView.visibility = View.GONE
				}
			} else if (position == 1) {
				// Phone row 1, the recipe of the day; its favorite and share handling below
				// matches the tablet header block.
				holder.textTitle!!.text = ArrayStore.recipes[numDay].title
				RecipeImageLoader().loadMainImage(
					ArrayStore.recipes[numDay].number.toString(),
					holder.imageRecipe!!,
					requireActivity()
				)
				holder.cardDay!!.setOnClickListener { view ->
					logAnalyticsEvent("open_day_recipe", "recipe", "open_day_recipe")
					(activity as HomeActivity).openRecipe(ArrayStore.recipes[numDay].index)
				}
				holder.textKol!!.text = kolRandom.toString()
				if (floor(kolStarsRandom.toDouble()) == kolStarsRandom.toDouble()) {
					holder.textMark!!.text = String.format(roundUp(kolStarsRandom, 0).toString())
				} else {
					holder.textMark!!.text = String.format(roundUp(kolStarsRandom, 1).toString())
				}
				if (showIngredients) {
					holder.textIngredients!!.text = ArrayStore.recipes[numDay].ingredients
						.replace("\n", ", ")
				} else {
					holder.textIngredients!!.text = String.format(
						getString(
							R.string.ingred_text,
							splitCount(ArrayStore.recipes[numDay].ingredients),
							splitCount(ArrayStore.recipes[numDay].directions)
						)
					)
				}
				if (resources.getBoolean(R.bool.isTablet)) {
					holder.buttonFavor!!.visibility = View.GONE
					holder.buttonOpen!!.visibility = View.GONE
				}
				holder.buttonFavor!!.setProgress(0.0f)
				if (favoritesText!!.contains(padNumber(ArrayStore.recipes[numDay].number.toString()))) {
					holder.buttonFavor!!
						.addValueCallback(
							KeyPath("**"),
							LottieProperty.COLOR_FILTER
						) { frameInfo ->
							val filter: ColorFilter = PorterDuffColorFilter(
								ContextCompat.getColor(con!!, R.color.colorTheme),
								PorterDuff.Mode.SRC_ATOP
							)
							filter
						}
					holder.buttonFavor!!.setProgress(1.0f)
				} else {
					holder.buttonFavor!!
						.addValueCallback(
							KeyPath("**"),
							LottieProperty.COLOR_FILTER
						) { frameInfo ->
							PorterDuffColorFilter(
								ContextCompat.getColor(con!!, R.color.black),
								PorterDuff.Mode.SRC_ATOP
							)
						}
				}
				holder.buttonFavor!!.setOnClickListener { view ->
					val editor = mSettings.edit()
					if (favoritesText!!.contains(padNumber(ArrayStore.recipes[numDay].number.toString()))) {
						holder.buttonFavor!!.speed = -4.0f
						holder.buttonFavor!!.playAnimation()
						holder.buttonFavor!!.addValueCallback(
							KeyPath("**"),
							LottieProperty.COLOR_FILTER
						) { frameInfo ->
							val filter: ColorFilter = PorterDuffColorFilter(
								ContextCompat.getColor(con!!, R.color.black),
								PorterDuff.Mode.SRC_ATOP
							)
							filter
						}
						favoritesText = favoritesText!!.replace(padNumber(ArrayStore.recipes[numDay].number.toString()) + "*", "")
						val newFavorites = favoritesText!!.replace("*", "")
						editor.putString(favoritesKey, newFavorites)
						editor.apply()
						if (favoritesRef != null) {
							favoritesRef!!.setValue(newFavorites)
						}
						showSnackbar(getText(R.string.removeTo) as String)
					} else {
						holder.buttonFavor!!
							.addValueCallback(
								KeyPath("**"),
								LottieProperty.COLOR_FILTER
							) { frameInfo ->
								val filter: ColorFilter = PorterDuffColorFilter(
									ContextCompat.getColor(con!!, R.color.colorTheme),
									PorterDuff.Mode.SRC_ATOP
								)
								filter
							}
						holder.buttonFavor!!.speed = 4.0f
						holder.buttonFavor!!.playAnimation()
						val newFavorites = favoritesText!!.replace("*", "") + padNumber(ArrayStore.recipes[numDay].number.toString())
						editor.putString(favoritesKey, newFavorites)
						editor.apply()
						if (favoritesRef != null) {
							favoritesRef!!.setValue(newFavorites)
						}
						favoritesText =
							favoritesText + padNumber(ArrayStore.recipes[numDay].number.toString()) + "*"
						showSnackbar(getText(R.string.addTo) as String)
					}
				}
				holder.buttonOpen!!.setOnClickListener { view ->
					shareRecipe(ArrayStore.recipes[numDay].number.toString())
				}
			} else if (position == 2) {
				// Phone row 2, the random strip, switched by the last recipe's newRecipesFlag.
				if (ArrayStore.recipes.last().newRecipesFlag != 0) {
					holder.randomRecipesList!!.setHasFixedSize(true)
					holder.randomRecipesList!!.setRecycledViewPool(viewPool)
					holder.headerText!!.text = getString(R.string.new_recipes_text)
					// A random entry's "text" field becomes the footer; a new one is drawn on
					// every bind, so each rating arrival that rebinds row 2 may change it.
					val list =
						NutritionLoader(con!!)
							.load()
					val index = Random().nextInt(list.length())
					holder.dayFooter!!.text = list.getJSONObject(index).getString("text")
					val layoutManager =
						LinearLayoutManager(con!!,
							LinearLayoutManager.HORIZONTAL,
							false)
					layoutManager.initialPrefetchItemCount = 3
					holder.randomRecipesList!!.layoutManager = layoutManager
					holder.randomRecipesList!!.setHasFixedSize(true)
					// Lists all five picks; rating text for each comes from kolFeedNew and
					// kolStarsNew at the same position.
					val randomRecipesAdapter = RecipeListAdapter(listRandom)
					holder.randomRecipesList!!.adapter = randomRecipesAdapter
					holder.categoryTitle!!.setOnClickListener { view ->
						logAnalyticsEvent("open_new_recipes", "categories", "open_new_recipes")
						(activity as HomeActivity).openCategory(1000)
					}
				} else {
					val params = holder.itemView.layoutParams
					params.height = 0
					holder.itemView.layoutParams = params
					holder.itemView.visibility = View.GONE
				}
			} else if (position == 3) {
				// Phone row 3: the category grid, four columns on tablets and two on phones.
				holder.headerText!!.text = getText(R.string.categories_text)
				val liPic = ArrayList<Int>()
				liPic.add(0)
				liPic.add(0)
				liPic.add(0)
				liPic.add(0)
				liPic.add(0)
				holder.recipesList!!.setRecycledViewPool(viewPool)
				var layoutManager: GridLayoutManager
				if (con!!.resources.getBoolean(R.bool.isTablet)) {
					layoutManager = GridLayoutManager(con!!, 4)
				} else {
					layoutManager =
						GridLayoutManager(con!!, 2)
				}
				layoutManager.initialPrefetchItemCount = 3
				holder.recipesList!!.layoutManager = layoutManager
				val adapterCategories = CategoryAdapter(liPic)
				holder.recipesList!!.adapter = adapterCategories
			}
		}

		/**
		 * Called from MainViewHolder's init, so the pool from the most recently created holder is
		 * the one later rows receive.
		 */
		fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool) {
			this.viewPool = pool
		}

		// Number of lines, trailing empty lines not counted
		private fun splitCount(text: String?): String {
			val lines: List<String>
			// Example: "a\nb\n" splits into ["a","b",""], the trailing "" is dropped, giving "2";
			// a null text throws through !!.
			lines = text!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
			return lines.toTypedArray().size.toString()
		}
	}

	/**
	 * Dataset entries are indices into ArrayStore.recipes. Ratings come from kolFeedNew and
	 * kolStarsNew by position, so the dataset must list recipes in the same order as the start of
	 * listRandom.
	 */
	inner class RecipeListAdapter(private val mDataset: ArrayList<Int>) :
		RecyclerView.Adapter<RecipeListAdapter.RecipeListViewHolder>() {

		inner class RecipeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

			val textTitle: TextView = itemView.findViewById(R.id.textTitle)
			val imageRecipe: ImageView = itemView.findViewById(R.id.imageRecipe)
			val textKol: TextView = itemView.findViewById(R.id.textKol)
			val textMark: TextView = itemView.findViewById(R.id.textMark)
			val textIngredients: TextView = itemView.findViewById(R.id.textIngredients)
			val buttonFavor: LottieAnimationView = itemView.findViewById(R.id.buttonFavor)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeListViewHolder {
			val layout = LayoutInflater.from(parent.context)
				.inflate(R.layout.item_random_list, parent, false)
			return RecipeListViewHolder(layout)
		}

		override fun onBindViewHolder(holder: RecipeListViewHolder, position: Int) {
			holder.textTitle.text = ArrayStore.recipes[this.mDataset[position]].title
			RecipeImageLoader().loadImage(
				ArrayStore.recipes[this.mDataset[position]].number.toString(),
				holder.imageRecipe,
				requireActivity()
			)
			// Opens the recipe by its index field, which is not the same value as the position in
			// the list.
			holder.itemView.setOnClickListener { view ->
				(activity as HomeActivity).openRecipe(ArrayStore.recipes[this.mDataset[position]].index)
			}
			holder.textKol.text = kolFeedNew[position].toString()
			if (floor(kolStarsNew[position].toDouble()) == kolStarsNew[position].toDouble()) {
				holder.textMark.text = String.format(roundUp(kolStarsNew[position], 0).toString())
			} else {
				holder.textMark.text = String.format(roundUp(kolStarsNew[position], 1).toString())
			}
			if (showIngredients) {
				holder.textIngredients.text = ArrayStore.recipes[this.mDataset[position]].ingredients
					.replace("\n", ", ")
			} else {
				holder.textIngredients.text = String.format(
					getString(
						R.string.ingred_text,
						splitCount(ArrayStore.recipes[this.mDataset[position]].ingredients),
						splitCount(ArrayStore.recipes[this.mDataset[position]].directions)
					)
				)
			}
			// Tablets hide the favorite button here too.
			if (resources.getBoolean(R.bool.isTablet)) {
				holder.buttonFavor.visibility = View.GONE
			}
			holder.buttonFavor.setProgress(0.0f)
			if (favoritesText!!.contains(padNumber(ArrayStore.recipes[this.mDataset[position]].number.toString()))) {
				holder.buttonFavor.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
					PorterDuffColorFilter(
						ContextCompat.getColor(con!!, R.color.colorTheme),
						PorterDuff.Mode.SRC_ATOP)
				}
				holder.buttonFavor.setProgress(1.0f)
			} else {
				holder.buttonFavor.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
					PorterDuffColorFilter(
						ContextCompat.getColor(con!!, R.color.black),
						PorterDuff.Mode.SRC_ATOP)
				}
			}
			// Same add and remove steps as the day recipe's toggle, keyed by this row's recipe
			// number.
			holder.buttonFavor.setOnClickListener { view ->
				val editor = mSettings.edit()
				if (favoritesText!!.contains(padNumber(ArrayStore.recipes[this.mDataset[position]].number.toString()))) {
					holder.buttonFavor.speed = -4.0f
					holder.buttonFavor.playAnimation()
					holder.buttonFavor.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
						PorterDuffColorFilter(
							ContextCompat.getColor(con!!, R.color.black),
							PorterDuff.Mode.SRC_ATOP)
					}
					favoritesText = favoritesText!!.replace(padNumber(ArrayStore.recipes[this.mDataset[position]].number.toString()) + "*", "")
					val newFavorites = favoritesText!!.replace("*", "")
					editor.putString(favoritesKey, newFavorites)
					editor.apply()
					if (favoritesRef != null) {
						favoritesRef!!.setValue(newFavorites)
					}
					showSnackbar(getText(R.string.removeTo) as String)
				} else {
					holder.buttonFavor.addValueCallback(
						KeyPath("**"),
						LottieProperty.COLOR_FILTER
					) { frameInfo ->
						PorterDuffColorFilter(
							ContextCompat.getColor(con!!, R.color.colorTheme),
							PorterDuff.Mode.SRC_ATOP)
						}
					holder.buttonFavor.speed = 4.0f
					holder.buttonFavor.playAnimation()
					val newFavorites = favoritesText!!.replace("*", "") + padNumber(
						ArrayStore.recipes[this.mDataset[position]].number.toString()
					)
					editor.putString(favoritesKey, newFavorites)
					editor.apply()
					if (favoritesRef != null) {
						favoritesRef!!.setValue(newFavorites)
					}
					favoritesText = favoritesText + padNumber(ArrayStore.recipes[this.mDataset[position]].number.toString()) + "*"
					showSnackbar(getText(R.string.addTo) as String)
				}
			}
		}

		override fun getItemCount(): Int {
			return mDataset.size
		}

		// Number of lines, trailing empty lines not counted
		private fun splitCount(text: String?): String {
			val lines: List<String>
			lines = text!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
			return lines.toTypedArray().size.toString()
		}
	}

	/**
	 * Grid tiles whose title and image name come from two parallel arrays of fifteen string
	 * resources picked by position.
	 */
	inner class CategoryAdapter(private val mDataset: ArrayList<Int>) :
		RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

		inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

			val imageView: ImageView = itemView.findViewById(R.id.imageRecipe)
			val textView: TextView = itemView.findViewById(R.id.textCategory)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
			val layout = LayoutInflater.from(parent.context)
				.inflate(R.layout.item_category, parent, false)
			return CategoryViewHolder(layout)
		}

		override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
			bindCategory(holder, position)
		}

		fun bindCategory(holder: CategoryViewHolder, position: Int) {

			val titleId = intArrayOf(
				R.string.textCategory1,
				R.string.textCategory2,
				R.string.textCategory3,
				R.string.textCategory4,
				R.string.textCategory5,
				R.string.textCategory6,
				R.string.textCategory7,
				R.string.textCategory8,
				R.string.textCategory9,
				R.string.textCategory10,
				R.string.textCategory11,
				R.string.textCategory12,
				R.string.textCategory13,
				R.string.textCategory14,
				R.string.textCategory15
			)
			val imageNames = intArrayOf(
				R.string.imageCategory1,
				R.string.imageCategory2,
				R.string.imageCategory3,
				R.string.imageCategory4,
				R.string.imageCategory5,
				R.string.imageCategory6,
				R.string.imageCategory7,
				R.string.imageCategory8,
				R.string.imageCategory9,
				R.string.imageCategory10,
				R.string.imageCategory11,
				R.string.imageCategory12,
				R.string.imageCategory13,
				R.string.imageCategory14,
				R.string.imageCategory15
			)

			// A position outside the fifteen entries binds nothing and leaves the recycled view as
			// it was.
			if (position < 0 || position >= imageNames.size) return

			// The image name string resource is passed to the loader as the image key.
			RecipeImageLoader().loadImage(
				getString(imageNames[position]),
				holder.imageView,
				requireActivity()
			)

			holder.itemView.setOnClickListener { v ->
				logAnalyticsEvent("open_category", "categories", "open_category")
				(activity as HomeActivity).openCategory(position)
			}
			holder.textView.text = getString(titleId[position])
		}

		override fun getItemCount(): Int {
			// Equivalent to returning mDataset.size.
			return if (mDataset.size != 0) mDataset.size else 0
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Loads recipes only when the shared store is empty; con is set in onAttach, which runs
		// before onCreate.
		if (ArrayStore.recipes.isEmpty()) {
			val loaderRecipes = RecipeLoader(con!!)
			ArrayStore.recipes = loaderRecipes.load()
		}

		mSettings =
			requireActivity().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
		listRandom = ArrayList()
		kolFeedNew = ArrayList()
		kolStarsNew = ArrayList()
		showIngredients =
			Firebase.remoteConfig.getBoolean("isShowIngredients")


		// A fresh start picks new recipes; a recreated fragment takes its picks from the saved
		// bundle.
		if (savedInstanceState == null) {
			// numDay falls back to 50 when there are no arguments or no "numDay" key; a negative
			// value asks for a random index.
			numDay = if (arguments != null) arguments!!.getInt("numDay", 50) else 50
			if (numDay < 0) {
				val first = 0
				// Any index from 0 to size - 1 can become the day recipe.
				val rangeDay = first until ArrayStore.recipes.size
				numDay = rangeDay.random()
			}

			// The first pick comes from the ten highest indices, e.g. 110 to 119 when there are
			// 120 recipes, and its image is preloaded.
			randomIndex =
				(ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).random()
			RecipeImageLoader()
					.preloadImage(
					ArrayStore.recipes[randomIndex].number
						.toString(), requireActivity()
				)
			// The count and mark lists grow in step with listRandom so all three keep matching
			// indices.
			kolFeedNew.add(0)
			kolStarsNew.add(0f)
			listRandom.add(randomIndex)

			// Four more recipes from the ten newest, each different from those already picked
			while (!(listRandom.size <= 0)) {
				// The loop condition always holds because listRandom already has an entry;
				// continue draws again on a repeat and break ends the loop once one new index is
				// added.
				randomIndex =
					(ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).random()
				if (randomIndex == listRandom[0]) continue
				RecipeImageLoader().preloadImage(
						ArrayStore.recipes[randomIndex].number
							.toString(), requireActivity()
					)
				listRandom.add(randomIndex)
				kolFeedNew.add(0)
				kolStarsNew.add(0f)
				break
			}

			// Each following loop checks against one more earlier pick, so the five indices stay
			// distinct.
			while (!(listRandom.size <= 0)) {
				randomIndex =
					(ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).random()
				if (randomIndex == listRandom[0]) continue
				if (randomIndex == listRandom[1]) continue
				RecipeImageLoader().preloadImage(
					  ArrayStore.recipes[randomIndex].number
						  .toString(), requireActivity()
				)
				listRandom.add(randomIndex)
				kolFeedNew.add(0)
				kolStarsNew.add(0f)
				break
			}

			while (!(listRandom.size <= 0)) {
				randomIndex =
					(ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).random()
				if (randomIndex == listRandom[0]) continue
				if (randomIndex == listRandom[1]) continue
				if (randomIndex == listRandom[2]) continue
				RecipeImageLoader().preloadImage(
					   ArrayStore.recipes[randomIndex].number
						   .toString(), requireActivity()
				   )
				listRandom.add(randomIndex)
				kolFeedNew.add(0)
				kolStarsNew.add(0f)
				break
			}

			while (!(listRandom.size <= 0)) {
				randomIndex =
					(ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).random()
				if (randomIndex == listRandom[0]) continue
				if (randomIndex == listRandom[1]) continue
				if (randomIndex == listRandom[2]) continue
				if (randomIndex == listRandom[3]) continue
				RecipeImageLoader().preloadImage(
					   ArrayStore.recipes[randomIndex].number
						   .toString(), requireActivity()
				   )
				listRandom.add(randomIndex)
				kolFeedNew.add(0)
				kolStarsNew.add(0f)
				break
			}
		} else {
			// Only the indices are saved, so the five counts and marks restart at zero and the
			// listeners in onCreateView fill them again.
			for (i in 0..4) {
				kolFeedNew.add(0)
				kolStarsNew.add(0f)
			}
			restoreState(savedInstanceState)
		}
		// Must be set here because onResume reads mAuth.currentUser.
		mAuth = FirebaseAuth.getInstance()
		// Logs a "home_screen" event each time the fragment is created.
		val mFirebaseAnalytics = FirebaseAnalytics.getInstance(con!!)
		val bundleAnalytics = Bundle()
		bundleAnalytics.putString(
			"full_text",
			"home screen"
		)
		mFirebaseAnalytics.logEvent("home_screen", bundleAnalytics)
	}

	private fun restoreState(savedInstanceState: Bundle) {
		numDay = savedInstanceState.getInt("numDay")
		// Throws if the bundle lacks "listRandom"; onSaveInstanceState always writes it.
		listRandom = savedInstanceState.getIntegerArrayList("listRandom")!!
	}

	private fun bindRecycler() {
		// One entry only, so MainAdapter's getItemCount yields four rows on a phone and two in
		// tablet landscape.
		val dataset = ArrayList<Map<String, CharSequence>>()
		val map = HashMap<String, CharSequence>()
		map["TITLE"] = getText(R.string.textCategory1)
		dataset.add(map)
		val recyclerView = viewMain!!.findViewById<RecyclerView>(R.id.recycleView)
		recyclerView.setHasFixedSize(false)
		recyclerView.layoutManager = LinearLayoutManager(con!!)
		mAdapter = MainAdapter(dataset)
		recyclerView.adapter = mAdapter
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// The inflated view is kept in viewMain and returned again on later calls, so the list and
		// the rating listeners are set up once per fragment instance.
		if (viewMain == null) {
			viewMain = inflater.inflate(R.layout.fragment_home_new, container, false)
			// The day recipe image is preloaded before the list binds it.
			RecipeImageLoader().preloadMainImage(
				  ArrayStore.recipes[numDay].number
					  .toString(), requireActivity()
			  )
			bindRecycler()
			mDatabase = FirebaseDatabase.getInstance().reference
			// Rating node path is databaseRoot/marks/<padded number>, e.g. recipe 42 reads
			// marks/000042.
			val ratingRef =
				mDatabase.child(getText(R.string.databaseRoot)
					.toString()).child("marks").child(
					padNumber(
						ArrayStore.recipes[numDay].number
							.toString()
					)
				)
			// keepSynced keeps a local copy of this node current, so cached ratings can show
			// before a fresh read.
			ratingRef.keepSynced(true)
			ratingListeners.add(ratingRef to ratingRef.addValueEventListener(object : ValueEventListener {
				override fun onCancelled(databaseError: DatabaseError) {}

				override fun onDataChange(dataSnapshot: DataSnapshot) {
					if (dataSnapshot.exists()) {
						// Expects "quantity" and "mark" children; a node without "mark" throws
						// through !!.
						kolRandom = dataSnapshot.child("quantity").value.toString().toInt()
						kolStarsRandom = dataSnapshot.child("mark").value!!.toString()
							.toFloat()
						if (isTabletLandscape()) mAdapter.notifyItemChanged(0) else mAdapter.notifyItemChanged(
							1
						)
					}
				}
			}))
			// Counts the ratings that have arrived; each arrival refreshes the list
			var counter = 0
			// One listener per pick, each writing only to slot i of the count and mark lists.
			for (i in 0 until listRandom.size) {
				if (listRandom[i] >= ArrayStore.recipes.size) continue
				val ratingRef1 =
					mDatabase.child(getText(R.string.databaseRoot)
						.toString()).child("marks").child(
						padNumber(
							ArrayStore.recipes[listRandom[i]].number
								.toString()
						)
					)
				ratingRef1.keepSynced(true)
				ratingListeners.add(ratingRef1 to ratingRef1.addValueEventListener(object : ValueEventListener {
					override fun onCancelled(databaseError: DatabaseError) {}

					override fun onDataChange(dataSnapshot: DataSnapshot) {
						if (dataSnapshot.exists()) {
							kolFeedNew[i] = dataSnapshot.child("quantity").value.toString().toInt()
							kolStarsNew[i] = dataSnapshot.child("mark").value!!.toString()
								.toFloat()
							// Every arrival, a later change included, redraws the row, so no
							// rating stays shown as zero once it has arrived.
							counter++
							if (counter > 0) {
								if (isTabletLandscape()) mAdapter.notifyItemChanged(
									0
								) else mAdapter.notifyItemChanged(2)
							}
						}
					}
				}))
			}
		}
		return viewMain
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// con is captured once and kept for the life of the fragment.
		if (this.con == null) {
			this.con = requireContext()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt("numDay", numDay)
		// restoreState reads these two keys back.
		outState.putIntegerArrayList("listRandom", listRandom)
	}

	/**
	 * Left-pads with up to five zeros until the length is 6: "42" becomes "000042", while six or
	 * more characters pass unchanged.
	 */
	fun padNumber(number: String): String {
		var number = number
		 if (number.length < 6) {
		   number = "0$number"
		}
		 if (number.length < 6) {
		   number = "0$number"
		}
		 if (number.length < 6) {
		   number = "0$number"
		}
		 if (number.length < 6) {
		   number = "0$number"
		}
		 if (number.length < 6) {
		   number = "0$number"
		}
		return number
	}

	override fun onResume() {
		super.onResume()
		val currentUser = mAuth.currentUser
		if (currentUser != null) {
			// Favorites are kept under "Favorites", then the child from currentUser.uid.
			favoritesRef = mDatabase
					.child("Favorites")
				.child(currentUser.uid)
			// Keeps the favorites node synced locally so reads reflect it without waiting for the
			// network.
			favoritesRef!!.keepSynced(true)
			favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener {
				override fun onCancelled(databaseError: DatabaseError) {}

				override fun onDataChange(dataSnapshot: DataSnapshot) {
					// A null value leaves local favorites untouched; otherwise the database copy
					// replaces favoritesText and preferences, and updateFavoritesView adds the
					// stars.
					if (dataSnapshot.value != null) {
						favoritesText = dataSnapshot.value!!.toString()
						val editor = mSettings.edit()
						editor.putString(favoritesKey, favoritesText)
						editor.apply()
						updateFavoritesView()
					}
				}
			})
		} else {
			// Without a signed-in user the favorites come only from preferences.
			updateFavoritesView()
		}
	}

	override fun onPause() {
		super.onPause()
		// The listener onResume added is removed, and the next onResume adds a new one.
		favoritesListener?.let { favoritesRef?.removeEventListener(it) }
	}

	override fun onDestroy() {
		super.onDestroy()
		// The rating listeners last as long as the cached view. Both go with the fragment, so
		// when HomeActivity adds it again, onCreateView inflates the view and listens again.
		for ((ref, listener) in ratingListeners) ref.removeEventListener(listener)
		ratingListeners.clear()
		viewMain = null
	}

	private fun shareRecipe(recipeNumber: String) {
		// The long link points at the recipe page named by the padded number, e.g. recipe42
		// becomes recipe000042.html.
		val linkLong = Uri.parse(
				getString(R.string.share_rec_link)
						+ "recipe" + padNumber(recipeNumber) + ".html"
		)
		val domainLink = getString(R.string.domen_deeplink)
		val imagePath = Uri.parse(
				getText(R.string.share_url_ste).toString() + getText(R.string.share_links).toString() + "images/img" + padNumber(
						recipeNumber
				) + ".jpg"
		)
		// The minimum app version comes from a string resource parsed as Int; a non-numeric value
		// throws NumberFormatException here.
		val dynamicLink = FirebaseDynamicLinks.getInstance()
				.createDynamicLink()
				.setLink(linkLong)
				.setDomainUriPrefix(domainLink)
				.setAndroidParameters(
						DynamicLink.AndroidParameters.Builder(requireActivity().packageName).setMinimumVersion(
								getString(R.string.version_for_share_link).toInt()
						).build()
				)
				.setSocialMetaTagParameters(
						DynamicLink.SocialMetaTagParameters.Builder()
							.setTitle((ArrayStore.recipes[numDay].title))
								.setImageUrl(imagePath)
								.build()
				)
				.buildDynamicLink()
		// Shortening is asynchronous and only a success listener is attached, so if it fails no
		// chooser appears.
		FirebaseDynamicLinks.getInstance()
				.createDynamicLink()
				.setLongLink(dynamicLink.uri)
				.buildShortDynamicLink()
				.addOnSuccessListener { shortDynamicLink ->
					if (!isAdded) return@addOnSuccessListener
					// Text order is title, ingredients heading, ingredients, the kal_text heading,
					// directions, then the short link; title and text use numDay, not
					// recipeNumber.
					val shareString = ArrayStore.recipes[numDay].title + "\n\n" + getString(R.string.ingred) + "\n\n" + ArrayStore.recipes[numDay].ingredients + "\n\n" + getString(R.string.kal_text) + "\n\n" + ArrayStore.recipes[numDay].directions + "\n\n" + shortDynamicLink.shortLink
					val shareIntent = Intent(Intent.ACTION_SEND)
					shareIntent.type = "text/plain"
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareString)
					// Checked again because the fragment may detach between the first check and
					// starting the chooser.
					if (isAdded) startActivity(
							Intent.createChooser(shareIntent, getText(R.string.share))
					)
				}
	}


	/**
	 * The event is logged under screenName, with name as ITEM_ID and type as CONTENT_TYPE.
	 */
	private fun logAnalyticsEvent(name: String, type: String, screenName: String) {
		val analytics = Firebase.analytics
		val params = Bundle()
		params.putString(FirebaseAnalytics.Param.ITEM_ID, name)
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
		analytics.logEvent(screenName, params)
	}

	fun roundUp(value: Float, digits: Int): BigDecimal {
		// Goes through the float's string form, so 4.25f becomes BigDecimal("4.25") and rounds
		// HALF_UP to 4.3 at one digit, not the binary expansion of the float.
		return BigDecimal("" + value).setScale(digits, RoundingMode.HALF_UP)
	}

	fun isTabletLandscape(): Boolean {
		// Needs con, so it can only be used after onAttach; both the tablet flag and landscape
		// orientation must hold.
		return con!!.resources.getBoolean(R.bool.isTablet) &&
				con!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
	}

	private fun showSnackbar(text: String) {
		// The snackbar is anchored to the activity's coordinatorLayout_main view, so the host
		// activity must contain it.
		val snackbar = Snackbar
				.make(
						requireActivity().findViewById<ConstraintLayout>(R.id.coordinatorLayout_main),
			text,
			Snackbar.LENGTH_SHORT
		)
		snackbar.show()
	}

	fun updateFavoritesView() {
		// Preferences win when they hold the key; otherwise the current favoritesText is kept.
		if (mSettings.contains(favoritesKey)) {
			favoritesText = mSettings.getString(favoritesKey, "")
		}
		// Favorites are stored as six-digit numbers; a '*' is put after each of them
		if (favoritesText != null) {
			// Inserting from the end keeps earlier positions valid: "000042000007" gets '*' at 12
			// then at 6, giving "000042*000007*".
			for (i in favoritesText!!.length / 6 downTo 1) {
				favoritesText = StringBuilder(favoritesText!!).insert(i * 6, "*").toString()
			}
		}
		// Refreshes the rows that show favorite buttons: the header in tablet landscape, otherwise
		// the day row and the random strip.
		if (isTabletLandscape())
			mAdapter.notifyItemChanged(0)
		 else {
			mAdapter.notifyItemChanged(1)
			mAdapter.notifyItemChanged(2)
		}
	}


}
