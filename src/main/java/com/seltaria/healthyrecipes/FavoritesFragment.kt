/*
 * Shows the signed-in user's own recipes in a grid, picked from ArrayStore.recipes by matching
 * userId, with a profile header in the first cell and two footer cells at the end. loadRecipes
 * turns each matching Recipe into a string-keyed map and installs a fresh RecipeAdapter.
 * loadFavoriteNumbers then reads the saved favorites string. loadRatings attaches Firebase
 * listeners that write a post count and a mean star rating back into those maps and refresh single
 * cells. onResume runs these steps in that order and onPause detaches the listeners, while tapping
 * a card's heart updates its padded number in both SharedPreferences and the user's Favorites
 * node.
 */
package com.seltaria.healthyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.signin.Recipe
import app.signin.RecipeImageLoader
import app.signin.RecipeLoader
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.seltaria.healthyrecipes.databinding.FavoritesBinding
import kotlin.math.floor
import java.math.BigDecimal
import java.math.RoundingMode

class FavoritesFragment : Fragment() {

    private var currentUser: FirebaseUser? = null
    /**
     * In-memory favorites hold each six-character recipe number followed by an asterisk, e.g.
     * "000012*000034*". The stored string has no asterisks: loadFavoriteNumbers adds them and the
     * heart click handler strips them again before saving.
     */
    private var favoriteNumbers : String? = ""
    private lateinit var mSettings: SharedPreferences
    /**
     * Keys of each recipeList map; keyKol and keyMark hold the post count and mean rating that
     * loadRatings fills in, and keyNumArray holds the index passed to openRecipe.
     */
    private var keyNumber = "NUMBER"
    private var keyIngredients = "INGREDIENTS"
    private var keyDirections = "DIRECTIONS"
    private val keyTitle = "TITLE"
    private val keyNumArray = "NUMARRAY"
    private var keyKol = "KOL"
    private var keyMark = "MARK"
    /**
     * One map per recipe of the current user, in ArrayStore order; entry i is shown at adapter
     * position i + 1 because the header occupies position 0.
     */
    private lateinit var recipeList: ArrayList<HashMap<String, Any?>>
    private var cachedRecipes: ArrayList<Recipe> = ArrayList()
    private var pendingRecipes: ArrayList<Recipe> = ArrayList()
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private val prefsName = "myfavoritesnew"
    private val numbersKey = "numbers"
    private var favoritesRef: DatabaseReference? = null
    /**
     * Every query and listener that loadRatings registers, kept so onPause can detach exactly
     * those.
     */
    private val ratingListeners = ArrayList<Pair<Query, ValueEventListener>>()
    /**
     * Valid only between onCreateView and onDestroyView; reading it while _binding is null throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!
    private var _binding: FavoritesBinding? = null

    /**
     * Rebuilds recipeList from scratch and installs a new adapter through setupRecyclerView, so
     * ratings gathered earlier are dropped and start again at count 0 and mark 0. If
     * ArrayStore.recipes is empty it is filled first through RecipeLoader; the loop then reads
     * ArrayStore.recipes again rather than the local copy, so it sees the freshly loaded list.
     */
    private fun loadRecipes() {
        // Clear the current lists
        pendingRecipes.clear()
        cachedRecipes.clear()
        recipeList = ArrayList()
        recipeList.clear()

        // Load recipes from local data store
        val recipes = ArrayStore.recipes
        if (recipes.isEmpty()) {
            val recipeLoader = RecipeLoader(requireContext())
            ArrayStore.recipes = recipeLoader.load()
        }

        // With no signed-in user nothing is added, and the grid shows only the header and footers.
        if (currentUser != null) {
            for (i in ArrayStore.recipes.indices){
                if (ArrayStore.recipes[i].userId == currentUser!!.uid){
                    val recipeEntry: MutableMap<String, Any?> = HashMap()
                    recipeEntry[keyTitle] = ArrayStore.recipes[i].title
                    recipeEntry[keyNumber] = ArrayStore.recipes[i].number
                    recipeEntry[keyIngredients] = ArrayStore.recipes[i].ingredients
                    recipeEntry[keyDirections] = ArrayStore.recipes[i].directions
                    recipeEntry[keyNumArray] = ArrayStore.recipes[i].index
                    // Count and mark start at zero; loadRatings overwrites them once Firebase data
                    // arrives.
                    recipeEntry[keyKol] = 0
                    recipeEntry[keyMark] = 0f
                    recipeList.add(recipeEntry as HashMap<String, Any?>)
            }
        }
        }
        setupRecyclerView()
    }

    /**
     * Makes the header at adapter position 0 span the whole row; every other position, footers
     * included, takes one column. With spanCount 4 the header fills all 4 cells and the cards sit
     * four per row below it.
     */
    class HeaderSpanSizeLookup(private val spanCount: Int) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (position == 0) spanCount else 1
        }
    }

    /**
     * Creates a new RecipeAdapter over recipeList and a grid of 4 columns on a tablet in
     * landscape, 2 columns otherwise. Nested scrolling is turned off when there are no recipes.
     */
    private fun setupRecyclerView() {

        if (recipeList.size == 0){
            binding.recyclerView.isNestedScrollingEnabled = false
        }

        binding.recyclerView.setHasFixedSize(true)
        mAdapter = RecipeAdapter(recipeList)
        val spanCount = if (resources.getBoolean(R.bool.isTablet)) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                4
            } else {
                2
            }
        } else {
            2
        }

        val layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = HeaderSpanSizeLookup(spanCount)
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = mAdapter
    }

    /**
     * Lays out one header row at position 0, one card per recipe at positions 1 to size, and two
     * footer rows after them; the card at position p shows recipes[p - 1].
     */
    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any?>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val typeHeader = 1
        val typeFooter = 2

        override fun getItemCount(): Int {
            // Header plus two footers: 3 rows for no recipes, 8 rows for 5 recipes.
            return if (recipes == null || recipes.size == 0) 3 else recipes.size + 3
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> typeHeader
                // With 5 recipes, positions 6 and 7 are footers and positions 1 to 5 get the card
                // type 3.
                position >= recipes!!.size + 1 -> typeFooter
                else -> 3
            }
        }

        /**
         * Looks up only the views its layout has: header views for the header type, card views for
         * type 3, and none for footers. Getters for the other types' views return null, so the !!
         * calls in onBindViewHolder rely on position and view type matching.
         */
        inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
            private var userPhotoView: ImageView? = null
            private var userNameView: TextView? = null
            private var footerLayout: LinearLayout? = null
            private var addButton: Button? = null
            private var favoriteAnimation: LottieAnimationView? = null
            private var kolView: TextView? = null
            private var ratingView: TextView? = null
            private var imageView: ImageView? = null
            private var titleView: TextView? = null
            private var descriptionView: TextView? = null

            init {
                if (viewType == typeHeader || viewType == typeFooter) {
                    if (viewType == typeHeader) {
                        footerLayout = view.findViewById(R.id.bottom_layout)
                        userNameView = view.findViewById(R.id.name)
                        userPhotoView = view.findViewById(R.id.photo)
                        addButton = view.findViewById(R.id.button_my_recipes_add)
                    }
                } else {
                    kolView = view.findViewById(R.id.textViewLike)
                    ratingView = view.findViewById(R.id.rating)
                    imageView = view.findViewById<ImageView>(R.id.imageView)!!
                    titleView = view.findViewById(R.id.textViewBig)
                    descriptionView = view.findViewById(R.id.textViewDescription)
                    favoriteAnimation = view.findViewById(R.id.favorite_animation)
                }
            }

            fun getFavoriteAnimation(): LottieAnimationView?{
                return favoriteAnimation
            }

            fun getAddButton(): Button?{
                return addButton
            }

            fun getImageView(): ImageView?{
                return imageView
            }

            fun getFooterLayout(): LinearLayout? {
                return footerLayout
            }

            fun getUserNameView(): TextView?{
                return userNameView
            }

            fun getUserPhotoView(): ImageView?{
                return userPhotoView
            }

            fun getDescriptionView(): TextView?{
                return descriptionView
            }

            fun getKolView(): TextView?{
                return kolView
            }

            fun getRatingView(): TextView? {
                return ratingView
            }

            fun getTitleView(): TextView?{
                return titleView
            }
        }

        /**
         * Picks the layout by view type; any type other than header or footer gets the recipe card
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val layout = when (viewType) {
                typeFooter -> R.layout.footer_my_recipes_layout
                typeHeader -> R.layout.header_my_recipes_layout
                else -> R.layout.recipe_item_layout
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return RecipeViewHolder(view, viewType)
        }

        /**
         * Binds by position: 0 fills the header, 1 to recipes.size fill cards, and footer
         * positions match no branch, so they stay as inflated. With no recipes the range 1..0 is
         * empty.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val recipeHolder = holder as RecipeViewHolder

            when (position) {
                0 -> {
                    recipeHolder.getUserNameView()!!.text = currentUser!!.displayName
                    val photoUrl = currentUser!!.photoUrl.toString()

                    // Memory and disk caching are both turned off, so the photo is requested again
                    // on every bind; the profile drawable shows until it loads, and the result is
                    // cropped to a circle.
                    Glide.with(context!!)
                        .load(photoUrl)
                        .apply(RequestOptions().placeholder(ContextCompat.getDrawable(context!!, R.drawable.profile)).dontAnimate().centerCrop().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(recipeHolder.getUserPhotoView()!!)

                    // For an empty list the empty-state layout is added inside the header's bottom
                    // layout.
                    if (recipes!!.isEmpty()){
                        recipeHolder.getFooterLayout()!!.addView(View.inflate(context!!, R.layout.my_recipes_zero, null))
                    }

                    recipeHolder.getAddButton()!!.setOnClickListener {
                        (activity as HomeActivity).openAccount()
                    }
                }
                in 1..recipes!!.size -> {
                    // Cards are shifted by one for the header. The description below counts lines:
                    // "a\nb\n" splits into "a", "b", "", and dropping the trailing empty piece
                    // gives 2.
                    val positionRecipe = position -1

                    val imageLoader = RecipeImageLoader()
                    // The image is requested with the raw recipe number, not the padded form used
                    // for favorites and ratings.
                    imageLoader.loadImage(recipes[positionRecipe][keyNumber].toString(),recipeHolder.getImageView()!!,requireActivity())

                    // Set ingredients and instructions count
                    recipeHolder.getDescriptionView()!!.text = String.format(
                        getString(
                            R.string.recipeKol,
                            recipes[positionRecipe][keyIngredients].toString()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(),
                            recipes[positionRecipe][keyDirections].toString()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
                        )
                    )

                    // Set title
                    recipeHolder.getTitleView()!!.text = recipes[positionRecipe][keyTitle] as String?

                    // Set rating and likes count
                    recipeHolder.getKolView()!!.text = recipes[positionRecipe][keyKol].toString()

                    // A rating is shown only after loadRatings has found at least one post; until
                    // then the text is "0".
                    if (recipes[positionRecipe][keyKol].toString().toInt() > 0) {
                        val mark = recipes[positionRecipe][keyMark] as Float
                        // Whole means show no decimals and others show one, e.g. 4.0 becomes "4"
                        // and 4.25 becomes "4.3".
                        if (floor(mark.toDouble()) == mark.toDouble())
                            recipeHolder.getRatingView()!!.text = String.format(roundUp(mark, 0).toString())
                        else
                            recipeHolder.getRatingView()!!.text = String.format(roundUp(mark, 1).toString())
                    } else {
                        recipeHolder.getRatingView()!!.text = "0"
                    }

                    // Handling click on the recipe
                    recipeHolder.itemView.setOnClickListener {
                        // Only indexes inside the list open a recipe, and openRecipe receives the
                        // stored keyNumArray index rather than the adapter position.
                        if (positionRecipe < recipes.size) {
                            (activity as HomeActivity).openRecipe(recipes[positionRecipe][keyNumArray] as Int)
                        }
                    }

                    // Add margins to grid items
                    val params = recipeHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams

                    // Side margins depend on the card's column. With four columns, the first and
                    // last get items_space on the outer side and items_space_top on the inner
                    // side, while the two middle columns get items_space_top plus 8 dp on both
                    // sides; at a density of 2 that extra is 16 px.
                    if (resources.getBoolean(R.bool.is_large_tablet)) {
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            val metrics = resources.displayMetrics
                            when (positionRecipe % 4) {
                                0 -> params.setMargins(resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt(), resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt())
                                1 -> params.setMargins(resources.getDimension(R.dimen.items_space_top).toInt()+(8 * metrics.density).toInt(),
                                    resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(R.dimen.items_space_top).toInt()+(8 * metrics.density).toInt(),
                                    resources.getDimension(R.dimen.items_space_top).toInt())
                                2 -> params.setMargins(resources.getDimension(R.dimen.items_space_top).toInt()+(8 * metrics.density).toInt(),
                                    resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(R.dimen.items_space_top).toInt()+(8 * metrics.density).toInt(),
                                    resources.getDimension(R.dimen.items_space_top).toInt())
                                3 -> params.setMargins(resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt(), resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt())
                            }
                        } else {
                            // With two columns, even indexes form the left column and get
                            // items_space on the left, and odd indexes form the right column and
                            // get items_space on the right.
                            if (positionRecipe % 2 != 0) {
                                params.setMargins(resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt(), resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt())
                            } else {
                                params.setMargins(resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt(), resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                    R.dimen.items_space_top
                                ).toInt())
                            }
                        }
                    } else {
                        // Same two-column margins as above, for screens that are not large
                        // tablets.
                        if (positionRecipe % 2 != 0) {
                            params.setMargins(resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                R.dimen.items_space_top
                            ).toInt(), resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                R.dimen.items_space_top
                            ).toInt())
                        } else {
                            params.setMargins(resources.getDimension(R.dimen.items_space).toInt(), resources.getDimension(
                                R.dimen.items_space_top
                            ).toInt(), resources.getDimension(R.dimen.items_space_top).toInt(), resources.getDimension(
                                R.dimen.items_space_top
                            ).toInt())
                        }
                    }
                    // Reassigning the params applies the changed margins to the reused item view.
                    recipeHolder.itemView.setLayoutParams(params)

                    //Animation heart
                    recipeHolder.getFavoriteAnimation()!!.setProgress(0f)

                    // Progress is reset first because holders are reused. A favorite is then shown
                    // at its last frame tinted red, and any other card stays at frame 0 tinted
                    // white; KeyPath "**" matches every layer of the animation.
                    if (favoriteNumbers!!.contains(formatRecipeNumber(recipes[positionRecipe][keyNumber].toString()))) {
                        recipeHolder.getFavoriteAnimation()!!.setProgress(1f)
                        recipeHolder.getFavoriteAnimation()!!.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo -> PorterDuffColorFilter(
                            ContextCompat.getColor(context!!, R.color.red_like), PorterDuff.Mode.SRC_ATOP) }
                    } else {
                        recipeHolder.getFavoriteAnimation()!!.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo -> PorterDuffColorFilter(
                            ContextCompat.getColor(context!!, R.color.white), PorterDuff.Mode.SRC_ATOP)
                        }
                    }

                    // Toggles the favorite. Removing plays the animation backwards at four times
                    // speed, and adding plays it forwards. In both cases the asterisk-free string
                    // is written to SharedPreferences and, when favoritesRef is set, to Firebase.
                    recipeHolder.getFavoriteAnimation()!!.setOnClickListener {
                        val editor = mSettings.edit()
                        if (favoriteNumbers!!.contains(formatRecipeNumber(recipes[positionRecipe][keyNumber].toString()))) {

                            recipeHolder.getFavoriteAnimation()!!.setSpeed(-4f)
                            recipeHolder.getFavoriteAnimation()!!.playAnimation()
                            recipeHolder.getFavoriteAnimation()!!.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo -> PorterDuffColorFilter(ContextCompat.getColor(context!!, R.color.white), PorterDuff.Mode.SRC_ATOP) }
                            // Deleting the number together with its trailing asterisk keeps the
                            // separators aligned: "000012*000034*" minus "000012*" leaves
                            // "000034*".
                            favoriteNumbers = favoriteNumbers!!.replace(formatRecipeNumber(recipes[positionRecipe][keyNumber].toString()) + "*", "")

                            // The saved form has no separators, e.g. "000034".
                            val savedNumbers = favoriteNumbers!!.replace("*", "")
                            editor.putString(numbersKey, savedNumbers)
                            editor.apply()
                            favoritesRef?.setValue(savedNumbers)
                            val str = getText(R.string.recipeDelFromFav) as String
                            showSnackbar(str)
                        } else {

                            recipeHolder.getFavoriteAnimation()!!.setSpeed(4f)
                            recipeHolder.getFavoriteAnimation()!!.playAnimation()
                            recipeHolder.getFavoriteAnimation()!!.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo -> PorterDuffColorFilter(ContextCompat.getColor(context!!, R.color.red_like), PorterDuff.Mode.SRC_ATOP) }
                            // Built from the old value before favoriteNumbers itself is extended
                            // below, e.g. "000034" plus "000012" gives "000034000012".
                            val savedNumbers = favoriteNumbers!!.replace("*", "") + formatRecipeNumber(recipes[positionRecipe][keyNumber].toString())

                            editor.putString(numbersKey, savedNumbers)
                            editor.apply()
                            favoritesRef?.setValue(savedNumbers)
                            favoriteNumbers = favoriteNumbers + formatRecipeNumber(recipes[positionRecipe][keyNumber].toString()) + "*"
                            val str = getText(R.string.recipeAddToFav) as String
                            showSnackbar(str)
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the stored separator-free string into the asterisk form by inserting "*" after every
     * sixth character, working from the end so earlier inserts do not shift later offsets. For
     * "000012000034", i = 2 inserts at 12 and i = 1 inserts at 6, giving "000012*000034*". If the
     * key is absent, the current value is kept.
     */
    private fun loadFavoriteNumbers(){
        if (mSettings.contains(numbersKey)){
            favoriteNumbers = mSettings.getString(numbersKey, "")
        }
        for (i in (favoriteNumbers?.length?.div(6) ?: 0) downTo 1){
            favoriteNumbers = StringBuilder(favoriteNumbers!!).insert(i * 6, "*").toString()
        }
    }

    /**
     * Attaches one live listener per recipe to the node under the databaseRoot string, then
     * short-user-posts, then the padded recipe number. keepSynced keeps that node cached locally,
     * and each query and listener pair is saved in ratingListeners for onPause.
     */
    private fun loadRatings(){
        val database = FirebaseDatabase.getInstance().reference
        for (i in 0 until recipeList.size) {
            val number = recipeList[i]["NUMBER"] as String?
            val postsQuery: Query = database.child(getText(R.string.databaseRoot).toString()).child("short-user-posts").child(formatRecipeNumber(number!!))
            postsQuery.keepSynced(true)

            ratingListeners.add(postsQuery to postsQuery.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The mark is the sum of starCount over all child posts divided by the number
                    // of children, so children without starCount still count: posts with 5, 4 and
                    // none give 9 / 3 = 3.0.
                    var sum = 0f
                    val kol = dataSnapshot.childrenCount.toInt()
                    // With no posts the entry keeps its previous count and mark, but its cell is
                    // still refreshed below.
                    if (kol > 0) {
                        val postsByKey = dataSnapshot.value as Map<String, Any>?
                        val posts = postsByKey!!.values.toTypedArray()
                        for (k in 0 until kol) {
                            val post = posts[k] as HashMap<*, *>
                            if (post["starCount"] != null) {
                                val value = post["starCount"] as Long
                                sum += value.toFloat()
                            }
                        }
                        recipeList[i][keyKol] = kol
                        recipeList[i][keyMark] = sum / kol
                    }
                    // Recipe items start after the header row
                    mAdapter.notifyItemChanged(i + 1)
                }

                // Cancellation is ignored, so the card keeps its last values.
                override fun onCancelled(databaseError: DatabaseError) {}
            }))
        }
    }

    /**
     * Shows a short Snackbar on the activity's main_layout_home view, so the host activity must
     * contain that view.
     */
    private fun showSnackbar(str: String){
        val snackbar = Snackbar
            .make(requireActivity().findViewById<ConstraintLayout>(R.id.main_layout_home), str, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    /**
     * Runs each time the fragment comes back to the foreground; with no signed-in user it asks
     * HomeActivity to go back and loads nothing.
     */
    override fun onResume() {
        super.onResume()
        currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            (activity as HomeActivity).goBackDelayed()
        } else {
            // Each user's favorites are kept under Favorites/<uid>, and the heart handler writes
            // there.
            favoritesRef = FirebaseDatabase.getInstance().reference.child("Favorites").child(currentUser!!.uid)
            // The order matters. The list is rebuilt first, favorites are then parsed for the
            // heart state, and ratings come last because their callbacks index recipeList and
            // notify mAdapter.
            loadRecipes()
            loadFavoriteNumbers()
            mAdapter.notifyDataSetChanged()
            loadRatings()

        }
    }

    override fun onPause() {
        super.onPause()
        // The rating listeners loadRatings added are removed; the next onResume adds them again.
        for ((query, listener) in ratingListeners) query.removeEventListener(listener)
        ratingListeners.clear()
    }

    /**
     * Left-pads with zeros to six characters, and longer values pass unchanged, e.g. "12" becomes
     * "000012". For the listed ArrayStore.lang codes, or a padded value starting with "5", that
     * value is returned. Otherwise every "0" becomes "5", so "12" gives "555512" and "100" gives
     * "555155".
     */
    fun formatRecipeNumber(value: String): String {
        var text = value
        if (text.length < 6) text = "0$text"
        if (text.length < 6) text = "0$text"
        if (text.length < 6) text = "0$text"
        if (text.length < 6) text = "0$text"
        if (text.length < 6) text = "0$text"

        return if (ArrayStore.lang == "uk" || ArrayStore.lang == "ru" || ArrayStore.lang == "kk" || ArrayStore.lang == "az" ||
            ArrayStore.lang == "be" || ArrayStore.lang == "ka" || ArrayStore.lang == "ky" || ArrayStore.lang == "hy" ||
            text.startsWith("5")){
            text
        }
        else{
            text.replace("0".toRegex(), "5")
        }
    }

    /**
     * Builds the BigDecimal from the float's string form, so 4.25f is taken as exactly 4.25 and
     * rounds HALF_UP to 4.3 instead of being rounded from its binary value.
     */
    fun roundUp(value: Float, decimalPlace: Int): BigDecimal {
        return BigDecimal("" + value).setScale(decimalPlace, RoundingMode.HALF_UP)
    }

    /**
     * Requires a signed-in user, since the !! throws if FirebaseAuth has none. The favorites
     * preferences are opened here, so mSettings is ready before any heart click or
     * loadFavoriteNumbers call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentUser = FirebaseAuth.getInstance().currentUser!!

        mSettings = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FavoritesBinding.inflate(inflater, container, false)

        val rootView = binding.root

        // Builds the list here too, so the grid has an adapter as soon as the view exists;
        // onResume rebuilds it again together with favorites and ratings.
        loadRecipes()

        // Opens the send-recipe screen for a signed-in user; otherwise a Snackbar says that
        // registration is needed.
        binding.addRecipeButton.setOnClickListener {
            if (currentUser != null) {
                (activity as HomeActivity).openSendRecipe()
            } else {
                val str = getString(R.string.textNeedToRegister)
                showSnackbar(str)
            }
        }

        binding.addRecipeButton.show()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no view references after its view is gone.
        _binding = null
    }
}
