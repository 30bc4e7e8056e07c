package com.seltaria.healthyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import databinding.ActivityRecipeBinding
import databinding.AddNoteBinding
import databinding.AnimationHolder
import databinding.DirectionItemBinding
import databinding.KcalBinding
import databinding.NoteBinding
import databinding.ReviewItemBinding
import k.x_2
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import app.signin.Recipe
import org.json.JSONArray
import p.e_2
import x0.h

class RecipeActivity : AppCompatActivity() {

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance of this activity.
         */
        var mAdView: AdView? = null
    }

    private var playClient: r6.g_2? = null
    private var listRef: DatabaseReference? = null
    private var databaseReference: DatabaseReference? = null
    private var analytics: FirebaseAnalytics? = null
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var mInterstitialAd: MaxInterstitialAd
    private var maxAdView: MaxAdView? = null
    private var prefs: SharedPreferences? = null
    private lateinit var recipe: ArrayList<Recipe>
    private lateinit var auth: FirebaseAuth
    private lateinit var reviewsList: ArrayList<HashMap<String, Any>>
    private var reviewsRef: DatabaseReference? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Public so that code outside this class can read or restore it.
     */
    var scrollPosition: Int = 0
    private lateinit var favoritePreferences: SharedPreferences
    private var menuItem: MenuItem? = null
    /**
     * The review count and average rating from the last header bind.
     */
    private var reviewKol = 0
    private var mark = 0f
    private lateinit var appContext: Context
    private var isLiked = false
    private var binding: ActivityRecipeBinding? = null
    private var isFavorite2 = false
    private var isShopListed = false
    private lateinit var mDatabase: DatabaseReference
    private val shareText = ""
    private val imageUrl = ""
    private val favoritesKey2 = ""
    private val madeKey = ""
    private val madePrefsName = ""
    private val permissionRequestCode = 1
    private var recipeTitle = ""
    private var numRecipe = ""
    private var favoritesIds: String? = null
    private val directions = ArrayList<String>()
    /**
     * The check state for each entry in the adapter's items, at the same index.
     */
    private val checkedStates = ArrayList<Boolean?>()
    private var reviewKey: String? = null
    private lateinit var moreRecipes: ArrayList<Int>
    private var recipeName: String? = null
    private var favoritesJson: JSONArray? = null
    private var favoriteIndex = 0
    private var directionsJson: JSONArray? = null
    private var categoryIndex = 0

    /**
     * The adapter for the recipe screen. Position 0 is the header with nutrition, rating, note,
     * favourite, author and category. The last two positions are the toggle and the footer with
     * steps and more recipes. Positions in between come from items.
     */
    inner class RecipeAdapter(
        private val items: ArrayList<String>?,
        private val itemLayout: Int
    ) : RecyclerView.Adapter<RecipeViewHolder>() {

        /**
         * Rebuilds the whole view for the position from activity state on every bind, because
         * recycled holders keep their previous children and listeners.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // Branches are tried in order. Position 0 is the header, the last position is the
            // footer, the second-to-last is the expand/collapse toggle, and any other position is
            // a list item at index position - 1.
            when (position) {
                0 -> {
                    holder.title.text = recipeTitle

                    loadRecipeImage(
                        numRecipe,
                        holder.imageCover
                    )

                    // Nutrition is a "/"-separated string read by position: 0 protein, 1 carbs, 2
                    // fat, 3 kcal, and 4 feeds the portion count.
                    val nutritionList = recipe[0].nutrition.split("/")

                    if (nutritionList.size > 3) {
                        // The portion count is derived from field 4: value * 0.7 / 200, truncated.
                        // For example, 600 gives 420 / 200 = 2.1, shown as 2.
                        var recipeCal = ((nutritionList[4].toFloat() * 0.7) / 200).toInt()

                        // Small values truncate to 0 (150 gives 0.525), so the count is raised to
                        // at least one portion.
                        if (recipeCal < 1) recipeCal = 1

                        holder.prot.text =
                            String.format(
                                getString(
                                    R.string.protWithValue,
                                    roundUp(nutritionList[0].toFloat(), 1).toString()
                                )
                            )

                        holder.carb.text =
                            String.format(
                                getString(
                                    R.string.carbWithValue,
                                    roundUp(nutritionList[1].toFloat(), 1).toString()
                                )
                            )
                        holder.fat.text =
                            String.format(
                                getString(
                                    R.string.fatWithValue,
                                    roundUp(nutritionList[2].toFloat(), 1).toString()
                                )
                            )

                        holder.kcal.text =
                            String.format(
                                getString(
                                    R.string.kcalWithValue,
                                    roundUp(nutritionList[3].toFloat(), 1).toString()
                                )
                            )

                        holder.portions.text = recipeCal.toString()
                    } else {
                        holder.kcalLayout.visibility = View.GONE
                        holder.portionLayout.visibility = View.GONE
                    }

                    // Tapping the rating opens something only when reviews exist. With none, no
                    // listener is set.
                    if (reviewsList.isNotEmpty()) {
                        holder.rateView.setOnClickListener { v -> this@RecipeActivity.onRateClick(v) }
                    }

                    // The all-reviews button is hidden when the list is empty.
                    if (reviewsList.isEmpty()) {
                        holder.moreButton.visibility = View.GONE
                    } else {
                        holder.moreButton.visibility = View.VISIBLE
                        holder.moreButton.setOnClickListener { v -> this@RecipeActivity.onAllReviewsClick(v) }
                    }

                    holder.addButton.setOnClickListener { v -> this@RecipeActivity.onAddReviewClick(v) }

                    // Holders are recycled, so old child views are cleared before rebuilding.
                    // Otherwise every rebind would stack more views.
                    holder.containerLayout.removeAllViews()

                    // Placeholder shown until reviews with text are added below
                    val emptyView = View.inflate(
                        appContext,
                        R.layout.no_reviews,
                        null
                    )
                    holder.containerLayout.addView(emptyView)

                    // These are reset to zero first so that a recycled header never keeps an
                    // earlier recipe's rating when there are no reviews.
                    holder.ratingStars.setStar(0f)
                    holder.markValue.text = "0"
                    holder.marksText.text = String.format(this@RecipeActivity.getString(R.string.textMarksWithValue), 0)

                    if (reviewsList.size > 0) {
                        val array = ArrayList<Int>()
                        var mark = 0f

                        for (x in 0..<reviewsList.size) {
                            // RATING must parse as a whole number; any other value throws
                            // NumberFormatException. The sum is divided by the count below to get
                            // the average, e.g. 5, 4 and 3 give 12 / 3 = 4.0.
                            mark += reviewsList[x]["RATING"].toString().toLong().toFloat()

                            // Only reviews rated 4 or higher with a body of at least three
                            // characters can be featured.
                            if (reviewsList[x]["RATING"].toString().toLong() >= 4
                                && reviewsList[x]["BODY"].toString().length >= 3
                            ) {
                                array.add(x)
                            }
                        }

                        val kol = reviewsList.size

                        holder.kolText.text = String.format(getString(R.string.kolWithRounds), kol)

                        // kol is never zero here because this block runs only when reviewsList is
                        // non-empty.
                        mark /= kol
                        holder.ratingStars.setStar(mark)
                        holder.markValue.text = String.format(roundUp(mark, 1).toString())
                        holder.marksText.text = String.format(getString(R.string.textMarksWithValue), kol)

                        // The average and count are kept on the activity so they outlive this
                        // bind.
                        this@RecipeActivity.mark = mark
                        reviewKol = kol

                        if (array.size > 0) {
                            // The no-reviews placeholder is removed only when at least one review
                            // qualifies.
                            holder.containerLayout.removeAllViews()

                            // Up to two random well-rated reviews with text
                            for (i16 in 0..1) {
                                if (array.size > 0) {
                                    val bindingReview =
                                        ReviewItemBinding.inflate(layoutInflater)
                                    val viewBinding2 = bindingReview.root

                                    // A random candidate is taken and then removed, so the two
                                    // featured reviews always differ. With one candidate, only one
                                    // card is shown.
                                    val j = (0 until array.size).random()
                                    val arrInc = array[j]

                                    array.removeAt(j)

                                    bindingReview.reviewName.text = reviewsList[arrInc]["NAME"].toString()
                                    bindingReview.reviewBody.text = reviewsList[arrInc]["BODY"].toString()
                                    bindingReview.reviewRating.text = reviewsList[arrInc]["RATING"].toString()

                                    // Review cards are added only while online.
                                    if (isOnline(appContext)) {
                                        Glide.with(appContext).load(
                                            reviewsList[arrInc]["IMAGE"].toString()
                                        ).apply(
                                            h().X(
                                                ContextCompat.getDrawable(
                                                    appContext,
                                                    R.drawable.user_placeholder
                                                )
                                            )
                                                .j()
                                                .c()
                                                .d()
                                                .g0(true)
                                                .i(i0.a_2.b)
                                        ).into(bindingReview.reviewImage)

                                        holder.containerLayout.addView(viewBinding2)
                                    }
                                }
                            }
                        }
                    }

                    val viewBinding: ViewGroup

                    if (filterText.isNotEmpty()) {
                        val viewBinding2 =
                            NoteBinding.inflate(layoutInflater)
                        viewBinding = viewBinding2.root
                        viewBinding2.noteText.setOnClickListener { v -> this@RecipeActivity.onNoteClick(v) }
                        viewBinding2.noteText.text = filterText
                    } else {
                        val viewBinding2 =
                            AddNoteBinding.inflate(layoutInflater)
                        viewBinding = viewBinding2.root
                        viewBinding2.addNoteButton.setOnClickListener { v -> this@RecipeActivity.onAddNoteClick(v) }
                    }

                    // The note container is cleared so that exactly one note view, or the add-note
                    // button, is present after each bind.
                    holder.noteContainer.removeAllViews()
                    holder.noteContainer.addView(viewBinding)

                    holder.refreshButton.setOnClickListener { v -> this@RecipeActivity.refreshOnClick(v) }

                    holder.wishlistButton.setOnClickListener { v ->
                        this@RecipeActivity.onHolderClick(
                            holder,
                            v
                        )
                    }

                    holder.favorAnimation.setOnClickListener { v ->
                        this@RecipeActivity.onFavoriteClick(
                            holder,
                            v
                        )
                    }

                    // Progress is reset before the state check because a recycled view may still
                    // hold the filled state.
                    holder.favorAnimation.setProgress(0f)

                    if (isFavorite2) {
                        holder.favorAnimation.setProgress(1f)
                        holder.favorAnimation.j(
                            e_2("**"),
                            x_2.K
                        ) { activeColorFilter() }
                    } else {
                        holder.favorAnimation.j(
                            e_2("**"),
                            x_2.K
                        ) { inactiveColorFilter() }
                    }

                    holder.wishlistButton.isActivated = isShopListed

                    holder.authorLayout.visibility = View.GONE

                    // The author row starts hidden and is shown only when the recipe's uid is
                    // longer than two characters.
                    if (recipe[0].uid.length > 2) {
                        holder.authorLayout.visibility = View.VISIBLE
                        holder.authorName.text = recipe[0].author
                        holder.authorName.setOnClickListener { v ->
                            this@RecipeActivity.onAuthorClick(
                                v
                            )
                        }

                        // The author's photo is read from Users/<uid>/photoUrl, and the result
                        // goes to AuthorPhotoListener for this holder.
                        val uid: Query = mDatabase.child("Users").child(recipe[0].uid).child("photoUrl")
                        uid.f(true)
                        uid.b(AuthorPhotoListener(holder))
                    }
                    // Only category codes 100 to 103 set a label and image URL. Any other positive
                    // code matches no branch, so the label keeps its previous text.
                    if (recipe[0].category > 0) {
                        var categoryUrl = ""

                        when (recipe[0].category) {
                            100 -> {
                                categoryUrl = getString(R.string.imageBreakfast)
                                holder.imageCategory.text =
                                    getString(R.string.breakfast)
                            }

                            101 -> {
                                categoryUrl = getString(R.string.imageSupper)
                                holder.imageCategory.text =
                                    getString(R.string.supper)
                            }

                            102 -> {
                                categoryUrl = getString(R.string.imageLaunch)
                                holder.imageCategory.text =
                                    getString(R.string.launch)
                            }

                            103 -> {
                                categoryUrl = getString(R.string.imageDinner)
                                holder.imageCategory.text = getString(R.string.dinner)
                            }
                        }

                        loadRecipeImage(categoryUrl, holder.recipeImage)

                        holder.categoryButton.setOnClickListener { v ->
                            this@RecipeActivity.onCategoryClick(
                                v
                            )
                        }
                    } else {
                        holder.categoryButton.visibility = View.GONE
                    }
                }

                itemCount - 1 -> {
                    holder.bottomButton.setOnClickListener { v ->
                        this@RecipeActivity.onFooterClick(
                            v
                        )
                    }

                    holder.stepsContainer.removeAllViews()

                    for (x in 0..<directions.size) {
                        val directionStep = DirectionItemBinding.inflate(layoutInflater)
                        val viewBinding3 = directionStep.root

                        directionStep.stepNumber.text =
                            String.format(this@RecipeActivity.getString(R.string.stepWithNumber), (x + 1).toString())

                        // The step text is everything after the first ". ", so "1. Boil water"
                        // shows "Boil water". If there is no ". ", p1 is -1 and the text starts at
                        // index 1.
                        val p1 = directions[x].indexOf(". ")

                        directionStep.stepText.text =
                            String.format(
                                this@RecipeActivity.getString(R.string.stepValue),
                                directions[x].substring(p1 + 2, directions[x].length)
                            )

                        holder.stepsContainer.addView(viewBinding3)

                        if (!resources.getBoolean(R.bool.hideExtras)) {
                            // The kcal block goes after the second step, or after the only step
                            // when there is just one. It is never added when hideExtras is set.
                            if ((directions.size < 2) || (x == 1)) {
                                val viewBinding2 =
                                    KcalBinding.inflate(layoutInflater)
                                val n0 = viewBinding2.root
                                viewBinding2.kcalButton.setOnClickListener { v ->
                                    this@RecipeActivity.onKcalClick(
                                        v
                                    )
                                }

                                holder.stepsContainer.addView(n0)
                            }
                        }
                    }

                    holder.moreContainer.removeAllViews()

                    var viewBinding5: View

                    // Favorite ids with a "*" after every six-character id
                    val ref = Ref.ObjectRef<String>()
                    ref.element = ""

                    if (favoritesIds != null) {
                        var nxx = favoritesIds!!.length / 6
                        ref.element = favoritesIds!!
                        // This walks the chunks from last to first. Each insertion then lands
                        // after every chunk still to be handled, so the offsets nxx * 6 - 6 and
                        // nxx * 6 computed from the original length still point at the right
                        // chunk.
                        while (nxx > 0) {
                            ref.element = ref.element.replaceRange(nxx * 6 - 6, nxx * 6,
                                ref.element.substring(nxx * 6 - 6, nxx * 6) + "*"
                            )

                            nxx -= 1
                        }
                    }

                    // When fourMoreRecipes is set, a single card fills four slots from
                    // moreRecipes[0..3]. Otherwise two cards are built with two slots each. Either
                    // way, moreRecipes, shopList and kolStarsArray need at least four entries, and
                    // each slot's index is shared across all three.
                    if (resources.getBoolean(R.bool.fourMoreRecipes)) {

                        val cont: AnimationHolder = AnimationHolder
                            .inflate(layoutInflater)
                        viewBinding5 = cont.root

                        var a1 = moreRecipes[0]
                        loadImage(padToSix(ArrayStore.recipes[a1].num.toString()), cont.imageRecipe)

                        cont.titleRecipe.text = ArrayStore.recipes[a1].title

                        // When isLiked is set, the ingredient lines are shown joined by ", ".
                        // Otherwise only counts are shown: "egg\nmilk\n" splits into "egg", "milk"
                        // and "", the trailing empty line is dropped, and the count is 2.
                        if (isLiked) {
                            cont.descRecipe.text =
                                ArrayStore.recipes[a1].description.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[a1].description
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" +
                                    getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[a1].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe.text =
                                str
                        }

                        cont.cardRecipe.setOnClickListener { v ->
                            this@RecipeActivity.openMoreRecipe(v)
                        }

                        // In four-slot mode, hideExtras hides the favourite toggle on each slot.
                        if (resources.getBoolean(R.bool.hideExtras)) {
                            cont.favorRecipe.visibility = View.GONE
                        }
                        cont.favorRecipe.setProgress(0f)
                        // A slot is marked as a favourite when its six-character id appears in the
                        // "*"-separated string built above.
                        if ((ref.element).contains(padToSix(ArrayStore.recipes[a1].num.toString()))) {
                            cont.favorRecipe.setProgress(1f)
                            cont.favorRecipe.j(
                                e_2("**"),
                                x_2.K
                            ) { activeColorFilter() }
                        } else {
                            cont.favorRecipe.j(
                                e_2("**"),
                                x_2.K
                            ) { inactiveColorFilter() }
                        }

                        cont.favorRecipe.setOnClickListener { v ->
                            this@RecipeActivity.toggleMoreFavorite(
                                ref,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe.text = shopList[0].toString()
                        // A whole-number star value is formatted with 0 decimals and any other
                        // with 1. For example, 4.0 goes through roundUp(…, 0) and 4.25 through
                        // roundUp(…, 1).
                        if (floor(kolStarsArray[0]) == kolStarsArray[0]) {
                            cont.starsRecipe.text = String.format(
                                roundUp(
                                    kolStarsArray[0], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe.text = String.format(
                                roundUp(
                                    kolStarsArray[0], 1
                                ).toString()
                            )
                        }

                        a1 = moreRecipes[1]

                        loadImage(padToSix(ArrayStore.recipes[a1].num.toString()), cont.imageRecipe2)

                        cont.titleRecipe2.text = ArrayStore.recipes[a1].title

                        if (isLiked) {
                            cont.descRecipe2.text =
                                ArrayStore.recipes[a1].description.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[a1].description
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[a1].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe2.text =
                                str
                        }

                        cont.cardRecipe2.setOnClickListener { v ->
                            this@RecipeActivity.openMoreRecipe2(v)
                        }
                        if (resources.getBoolean(R.bool.hideExtras)) {
                            cont.favorRecipe2.visibility = View.GONE
                        }
                        cont.favorRecipe2.setProgress(0f)
                        if ((ref.element).contains(padToSix(ArrayStore.recipes[a1].num.toString()))) {
                            cont.favorRecipe2.j(
                                e_2("**"),
                                x_2.K
                            ) { activeColorFilter() }
                            cont.favorRecipe2.setProgress(1f)
                        } else {
                            cont.favorRecipe2.j(
                                e_2("**"),
                                x_2.K
                            ) { inactiveColorFilter() }
                        }

                        cont.favorRecipe2.setOnClickListener { v ->
                            this@RecipeActivity.toggleMoreFavorite2(
                                ref,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe2.text = shopList[1].toString()

                        if (floor(kolStarsArray[1]) == kolStarsArray[1]) {
                            cont.starsRecipe2.text = String.format(
                                roundUp(
                                    kolStarsArray[1], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe2.text = String.format(
                                roundUp(
                                    kolStarsArray[1], 1
                                ).toString()
                            )
                        }

                        a1 = moreRecipes[2]

                        loadImage(padToSix(ArrayStore.recipes[a1].num.toString()), cont.imageRecipe3!!)
                        cont.titleRecipe3!!.text = ArrayStore.recipes[a1].title

                        if (isLiked) {
                            cont.descRecipe3!!.text =
                                ArrayStore.recipes[a1].description.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[a1].description
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[a1].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe3!!.text =
                                str
                        }

                        cont.cardRecipe3!!.setOnClickListener { v ->
                            this@RecipeActivity.openMoreRecipe3(v)
                        }

                        if (resources.getBoolean(R.bool.hideExtras)) {
                            cont.favorRecipe3!!.visibility = View.GONE
                        }
                        cont.favorRecipe3!!.setProgress(0f)
                        if ((ref.element).contains(padToSix(ArrayStore.recipes[a1].num.toString()))) {
                            cont.favorRecipe3.setProgress(1f)
                            cont.favorRecipe3.j(
                                e_2("**"),
                                x_2.K
                            ) { activeColorFilter() }
                        } else {
                            cont.favorRecipe3.j(
                                e_2("**"),
                                x_2.K
                            ) { inactiveColorFilter() }
                        }

                        cont.favorRecipe3.setOnClickListener { v ->
                            this@RecipeActivity.toggleMoreFavorite3(
                                ref,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe3!!.text = shopList[2].toString()
                        if (floor(kolStarsArray[2]) == kolStarsArray[2]) {
                            cont.starsRecipe3!!.text = String.format(
                                roundUp(
                                    kolStarsArray[2], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe3!!.text = String.format(
                                roundUp(
                                    kolStarsArray[2], 1
                                ).toString()
                            )
                        }

                        a1 = moreRecipes[3]

                        loadImage(padToSix(ArrayStore.recipes[a1].num.toString()), cont.imageRecipe4!!)
                        cont.titleRecipe4!!.text = ArrayStore.recipes[a1].title

                        if (isLiked) {
                            cont.descRecipe4!!.text =
                                ArrayStore.recipes[a1].description.replace("\n", ", ")
                        } else {
                            val str = getString(R.string.textIngredients) + " " +
                                    ArrayStore.recipes[a1].description
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                    "\n" + getString(R.string.textSteps) + " " +
                                    ArrayStore.recipes[a1].directions
                                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                            cont.descRecipe4!!.text =
                                str
                        }

                        cont.cardRecipe4!!.setOnClickListener { v ->
                            this@RecipeActivity.openMoreRecipe4(v)
                        }

                        if (resources.getBoolean(R.bool.hideExtras)) {
                            cont.favorRecipe4!!.visibility = View.GONE
                        }
                        cont.favorRecipe4!!.setProgress(0f)
                        if ((ref.element).contains(padToSix(ArrayStore.recipes[a1].num.toString()))) {
                            cont.favorRecipe4.setProgress(1f)
                            cont.favorRecipe4.j(
                                e_2("**"),
                                x_2.K
                            ) { activeColorFilter() }
                        } else {
                            cont.favorRecipe4.j(
                                e_2("**"),
                                x_2.K
                            ) { inactiveColorFilter() }
                        }

                        cont.favorRecipe4.setOnClickListener { v ->
                            this@RecipeActivity.toggleMoreFavorite4(
                                ref,
                                cont,
                                v
                            )
                        }

                        cont.kolRecipe4!!.text = shopList[3].toString()
                        if (floor(kolStarsArray[3]) == kolStarsArray[3]) {
                            cont.starsRecipe4!!.text = String.format(
                                roundUp(
                                    kolStarsArray[3], 0
                                ).toString()
                            )
                        } else {
                            cont.starsRecipe4!!.text = String.format(
                                roundUp(
                                    kolStarsArray[3], 1
                                ).toString()
                            )
                        }
                        holder.moreContainer.addView(viewBinding5)
                    } else {
                        for (n in 0..1) {
                            val cont: AnimationHolder = AnimationHolder
                                .inflate(layoutInflater)
                            viewBinding5 = cont.root

                            val a1 = moreRecipes[n]

                            loadImage(padToSix(ArrayStore.recipes[a1].num.toString()), cont.imageRecipe)
                            cont.titleRecipe.text = ArrayStore.recipes[a1].title

                            if (isLiked) {
                                cont.descRecipe.text =
                                    ArrayStore.recipes[a1].description.replace("\n", ", ")
                            } else {
                                val str = getString(R.string.textIngredients) + " " +
                                        ArrayStore.recipes[a1].description
                                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                        "\n" +
                                        getString(R.string.textSteps) + " " +
                                        ArrayStore.recipes[a1].directions
                                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                                cont.descRecipe.text =
                                    str
                            }

                            cont.cardRecipe.setOnClickListener { v ->
                                this@RecipeActivity.openLeftRecipe(
                                    n,
                                    v
                                )
                            }

                            cont.favorRecipe.setProgress(0f)
                            if ((ref.element).contains(padToSix(ArrayStore.recipes[a1].num.toString()))) {
                                cont.favorRecipe.setProgress(1f)
                                cont.favorRecipe.j(
                                    e_2("**"),
                                    x_2.K
                                ) { activeColorFilter() }
                            } else {
                                cont.favorRecipe.j(
                                    e_2("**"),
                                    x_2.K
                                ) { inactiveColorFilter() }
                            }

                            cont.favorRecipe.setOnClickListener { v ->
                                this@RecipeActivity.toggleLeftFavorite(
                                    ref,
                                    n,
                                    cont,
                                    v
                                )
                            }
                            cont.kolRecipe.text = shopList[n].toString()
                            if (floor(kolStarsArray[n]) == kolStarsArray[n]) {
                                cont.starsRecipe.text = String.format(
                                    roundUp(
                                        kolStarsArray[n], 0
                                    ).toString()
                                )
                            } else {
                                cont.starsRecipe.text = String.format(
                                    roundUp(
                                        kolStarsArray[n], 1
                                    ).toString()
                                )
                            }

                            // The right slot takes index n + 2, so card 0 shows recipes 0 and 2
                            // and card 1 shows recipes 1 and 3.
                            val b = moreRecipes[n + 2]

                            loadImage(padToSix(ArrayStore.recipes[b].num.toString()), cont.imageRecipe2)
                            cont.titleRecipe2.text = ArrayStore.recipes[b].title

                            if (isLiked) {
                                cont.descRecipe2.text =
                                    ArrayStore.recipes[b].description.replace("\n", ", ")
                            } else {
                                val str = getString(R.string.textIngredients) + " " +
                                        ArrayStore.recipes[b].description.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size +
                                        "\n" + getString(R.string.textSteps) + " " +
                                        ArrayStore.recipes[b].directions.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size

                                cont.descRecipe2.text =
                                    str
                            }

                            cont.cardRecipe2.setOnClickListener { v ->
                                this@RecipeActivity.openRightRecipe(
                                    n,
                                    v
                                )
                            }

                            cont.favorRecipe2.setProgress(0f)
                            if ((ref.element).contains(padToSix(ArrayStore.recipes[b].num.toString()))) {
                                cont.favorRecipe2.setProgress(1f)
                                cont.favorRecipe2.j(
                                    e_2("**"),
                                    x_2.K
                                ) { activeColorFilter() }
                            } else {
                                cont.favorRecipe2.j(
                                    e_2("**"),
                                    x_2.K
                                ) { inactiveColorFilter() }
                            }

                            cont.favorRecipe2.setOnClickListener { v ->
                                this@RecipeActivity.toggleRightFavorite(
                                    ref,
                                    n,
                                    cont,
                                    v
                                )
                            }
                            cont.kolRecipe2.text = shopList[n + 2].toString()
                            if (floor(kolStarsArray[n + 2]) == kolStarsArray[n + 2]) {
                                cont.starsRecipe2.text = String.format(
                                    roundUp(
                                        kolStarsArray[n + 2], 0
                                    ).toString()
                                )
                            } else {
                                cont.starsRecipe2.text = String.format(
                                    roundUp(
                                        kolStarsArray[n + 2], 1
                                    ).toString()
                                )
                            }

                            holder.moreContainer.addView(viewBinding5)
                        }
                    }

                    holder.allRecipesButton.setOnClickListener { v ->
                        this@RecipeActivity.onBackClick(
                            v
                        )
                    }
                }

                itemCount - 2 -> {
                    holder.toggleButton.setOnClickListener { v ->
                        this@RecipeActivity.onBottomClick(
                            v
                        )
                    }

                    // The toggle label follows allLoaded: collapse when everything is shown,
                    // expand otherwise.
                    if (allLoaded) {
                        holder.toggleButton.text = getText(R.string.collapse)
                    } else {
                        holder.toggleButton.text = getText(R.string.expand)
                    }
                }

                else -> {
                    // The header takes position 0, so item indices are shifted down by one.
                    val n = position - 1
                    holder.headerText!!.text = items!![n]

                    // checkedStates runs parallel to items. Every shown index needs a non-null
                    // entry, or the !! throws.
                    if (!checkedStates[n]!!) {
                        holder.heartIcon!!.setImageResource(R.drawable.ic_unchecked)
                    } else {
                        holder.heartIcon!!.setImageResource(R.drawable.ic_checked)
                    }

                    holder.itemView.setOnClickListener { v ->
                        this@RecipeActivity.onItemClick(
                            n,
                            holder,
                            this@RecipeAdapter,
                            v
                        )
                    }
                }
            }
        }
    }

}
