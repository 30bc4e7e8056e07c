/*
 * Lets a signed-in user give a recipe a star rating and a written review, stores it in Firebase
 * Realtime Database and keeps the recipe's average mark and rating count current. onCreate reads
 * the recipe number, rating count and average from the intent, then initFirebase listens on the
 * recipe's user-posts node and, when a stored review carries the current user's uid, fills the
 * rating bar and text box and sets hasRated and userPreviousMark. Both post handlers check the
 * stars and the text length, then call saveReview. saveReview writes the review, its star count
 * and a recomputed average, and hasRated decides whether the average gains a new rating or swaps
 * out the user's earlier one. The listener is removed in onStop and attached again in onResume.
 */
package com.seltaria.healthyrecipes

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import app.signin.ReviewData
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.seltaria.healthyrecipes.databinding.ActivityWriteReviewBinding
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

class WriteReviewActivity : AppCompatActivity() {

    //Firebase interface
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var mDatabase: DatabaseReference
    private lateinit var postsRef: DatabaseReference

    // Firebase autentication
    private var currentUser: FirebaseUser? = null

    // data for showing recipe
    private var numRecipe: String = ""
    /**
     * Number of ratings behind markMain, taken from the "kol" extra (0 if absent) and raised by
     * one on the user's first save.
     */
    private var kolCount: Int = 0
    /**
     * Current average, taken from the "mark" extra and recomputed by every saveReview.
     */
    private var markMain: Float = 0f
    /**
     * The user's stored stars, which the edit branch of saveReview takes out of the average before
     * adding the new stars.
     */
    private var userPreviousMark: Float = 0f
    private var hasRated: Boolean = false
    /**
     * Starts at 5 to match the rating bar's initial setStar(5.0f), and follows the bar through
     * onRatingChanged and the listener's prefill.
     */
    private var selectedStars: Float = 5f

    //Firebase listeners
    private lateinit var recipeListener: ValueEventListener

    //data binding for view elements
    private lateinit var binding: ActivityWriteReviewBinding

    /**
     * These are extensions on WriteReviewActivity, so they can read the activity's private fields
     * and methods; the listeners set up in onCreate and onCreateOptionsMenu call them.
     */
    companion object {
        private fun WriteReviewActivity.onRatingChanged(stars: Float) {
            selectedStars = stars
        }

        private fun WriteReviewActivity.onBackClicked(v: View?) = onBackPressed()

        /**
         * Only the postReview item is handled, and it returns true so the click counts as
         * consumed; any other item returns false.
         */
        private fun WriteReviewActivity.submitReview(item: MenuItem): Boolean {
            if (item.itemId == R.id.postReview) {
                try {
                    val user = FirebaseAuth.getInstance().currentUser
                    // toInt truncates, so 3.5 stars is saved as 3, and a rating under 1 becomes 0
                    // and shows the no-stars message.
                    val starRate = selectedStars.toInt()
                    if (starRate > 0) {
                        val reviewInput = binding.reviewInput
                        val txt = reviewInput.text.toString()
                        val maxReviewLength = 500
                        // Over 500 characters, only a message is shown and nothing is written.
                        if (txt.length > maxReviewLength) {
                            val msg =
                                getString(R.string.textToManyLetters)
                            showMessage(msg)
                        } else if (user != null) {
                            val timeStamp = System.currentTimeMillis()
                            // Only a signed-in user's review is saved; signed out, nothing is written.
                            val userId = user.uid
                            val uName = user.displayName
                            val reviewText = binding.reviewInput.text.toString()
                            val imageUserUrl = user.photoUrl
                            timeStamp.let {
                                saveReview(
                                    userId,
                                    uName,
                                    reviewText,
                                    starRate,
                                    imageUserUrl.toString(),
                                    it
                                )
                            }
                        }
                    } else {
                        val msg = getText(R.string.noStarsSelected) as String
                        showMessage(msg)
                    }

                    // Runs after every branch, including the signed-out case, which shows no
                    // message.
                    binding.reviewInput.clearFocus()
                    hideKeyboard()

                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                return true
            }
            return false
        }

        /**
         * Runs the same checks and save as submitReview for the options-menu item, but returns
         * false for every item, so the click is not reported as handled.
         */
        private fun WriteReviewActivity.submitReviewFromMenu(item: MenuItem): Boolean {
            val user = FirebaseAuth.getInstance().currentUser
            val starRate = selectedStars.toInt()
            if (starRate > 0) {
                if (binding.reviewInput.text.toString().length > 500) {
                    val msg = getString(R.string.textToManyLetters)
                    showMessage(msg)
                } else if (user != null) {
                    val timeStamp = System.currentTimeMillis()
                    val userId = user.uid
                    val uName = user.displayName
                    val reviewText = binding.reviewInput.text.toString()
                    val imageUserUrl = user.photoUrl
                    timeStamp.let {
                        saveReview(
                            userId,
                            uName,
                            reviewText,
                            starRate,
                            imageUserUrl.toString(),
                            it
                        )
                    }
                }
            } else {
                val msg = getText(R.string.noStarsSelected) as String
                showMessage(msg)
            }

            binding.reviewInput.clearFocus()
            hideKeyboard()
            return false
        }
    }

    private fun hideKeyboard() {
        val imm =
            this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when some view holds focus, because it needs that view's
        // window token.
        if (this.currentFocus?.windowToken != null)
            imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
    }

    private fun initFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("full_text", "feeds screen")
        }
        // Because onCreate and onResume both call this method, the event is logged on each of
        // those calls.
        mFirebaseAnalytics.logEvent("feeds_screen", bundle)

        // onCreate and then onResume come here, so the listener added before is removed first.
        if (this::recipeListener.isInitialized) postsRef.removeEventListener(recipeListener)

        mDatabase = FirebaseDatabase.getInstance().reference
        // The path is root/user-posts/numRecipe, so numRecipe must be set before this runs, as
        // onCreate does.
        postsRef = mDatabase.child(getText(R.string.databaseRoot).toString()).child("user-posts")
            .child(numRecipe)
        postsRef.keepSynced(true)


        currentUser = FirebaseAuth.getInstance()
            .currentUser

        // Because this listener stays attached, a saved review fires it again, and
        // userPreviousMark then takes the newly stored stars, which the edit branch of saveReview
        // needs for a later edit.
        val recipeListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // With no children, nothing changes and the fields keep their intent and default
                // values.
                val commentsQuantity = dataSnapshot.childrenCount.toInt()
                if (commentsQuantity > 0) {
                    // Each child is one user's review map, and the scan checks every one for a uid
                    // equal to the signed-in user's.
                    val valuesArray = (dataSnapshot.value as Map<*, *>?)!!.values
                        .toTypedArray()
                    for (i in 0 until commentsQuantity) {
                        if (currentUser != null) {
                            if (currentUser!!.uid ==
                                ((valuesArray[i] as HashMap<*, *>)["uid"]).toString()
                            ) {
                                val mark =
                                    ((valuesArray[i] as HashMap<*, *>)["starCount"]).toString()
                                hasRated = true
                                binding.ratingBar.setStar(mark.toFloat())
                                selectedStars = mark.toFloat()
                                userPreviousMark = mark.toFloat()
                                binding.reviewInput.setText(((valuesArray[i]
                                        as HashMap<*, *>)["body"]).toString())
                            }
                        }
                    }
                }
            }

            // A cancelled read leaves every field as it was.
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        postsRef.addValueEventListener(recipeListener)

        // The local val shadows the field, so it is stored here, where onStop and the next
        // initFirebase call can remove it.
        this.recipeListener = recipeListener

    }

    private fun showMessage(message: String) {
        hideKeyboard()
        Snackbar.make(binding.container, message, Snackbar.LENGTH_SHORT).show()
    }


    private fun saveReview(
        userId: String, userName: String?,
        reviewText: String, starRate: Int, imageUserUrl: String, timeStamp: Long
    ) { // Create new post at /user-posts/$numRecipe/$userId and
        // its star count at /short-user-posts/$numRecipe/$userId/starCount
        val post = ReviewData(
            userId, userName,
            reviewText, starRate, imageUserUrl, timeStamp
        )
        val postValues = post.toMap()
        val childUpdates = HashMap<String, Any>()
        childUpdates[getText(R.string.databaseRoot).toString() +
                "/user-posts/$numRecipe/" + userId] = postValues
        childUpdates[getText(R.string.databaseRoot).toString() +
                "/short-user-posts/$numRecipe/" + userId + "/starCount"] =
            starRate
        // Both paths go into one updateChildren call, so the review and its star count are written
        // together.
        mDatabase.updateChildren(childUpdates)

        // update stats at /marks/$recNum/mark and /marks/$recNum/quantity
        val singleStatsRef =
            mDatabase.child(getText(R.string.databaseRoot).toString()).child("marks")
                .child(padToLengthSix(numRecipe))

        val mark = HashMap<String, Any>()

        if (!hasRated) {
            // Worked example: markMain 4.0, kolCount 3 and 5 stars give (12 + 5) / 4 = 4.25,
            // stored as "4.3" with quantity 4.
            markMain = (markMain * kolCount + starRate.toFloat()) / (kolCount + 1)
            val aver = roundUp(markMain, 1)
            mark["mark"] = aver.toString()
            mark["quantity"] = kolCount + 1
            // Recording this mark and count and setting hasRated makes the next save in this screen
            // take the edit branch.
            kolCount += 1
            userPreviousMark = starRate.toFloat()
            hasRated = true
        } else {
            // Worked example: markMain 4.25, kolCount 4, previous mark 5 and new mark 3 give (17 -
            // 5 + 3) / 4 = 3.75, stored as "3.8" with an unchanged quantity of 4.
            markMain = (markMain * kolCount - userPreviousMark + starRate) / kolCount
            // If kolCount is 0, this is 0/0 and gives NaN. The write is skipped and mark stays
            // empty.
            // A changed star count over a kolCount of 0 gives an infinity, which is skipped too.
            if (markMain.isFinite()) {
                val aver = roundUp(markMain, 1)
                mark["mark"] = aver.toString()
                mark["quantity"] = kolCount
            }

        }

        // setValue replaces the whole marks entry, so it holds exactly the mark string and the
        // quantity.
        if (mark.isNotEmpty()) singleStatsRef.setValue(mark)

        // The message is shown at once, without waiting for the writes, and also when the stats
        // write was skipped.
        showMessage(getText(R.string.reviewSaved) as String)
    }


    /**
     * Left-pads with zeros up to six characters, so "42" becomes "000042"; a value of six or more
     * characters is returned unchanged.
     */
    fun padToLengthSix(value: String): String {
        var num = value
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        if (num.length < 6) num = "0$num"
        return num
    }


    /**
     * Builds the BigDecimal from the float's decimal text, so 4.25f stays 4.25 and rounds half-up
     * to 4.3. The value must be finite, because BigDecimal rejects the text of NaN and of
     * infinity.
     */
    fun roundUp(value: Float, places: Int): BigDecimal {
        var bd = BigDecimal("" + value)
        bd = bd.setScale(places, RoundingMode.HALF_UP)
        return bd
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!resources.getBoolean(R.bool.allowRotation)) {
            // Fixed to portrait unless the allowRotation resource is true.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        binding = ActivityWriteReviewBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // The launching intent must carry numRecipe; without it this cast fails.
        numRecipe = intent.getStringExtra("numRecipe") as String
        kolCount = intent.getIntExtra("kol", 0)
        markMain = intent.getFloatExtra("mark", 0f)

        // onResume calls initFirebase again right after this, and its guard removes the listener
        // added here first.
        initFirebase()

        // When the listener finds a stored review, its prefill replaces this default.
        binding.ratingBar.setStar(5.0f)
        binding.ratingBar.setOnRatingChangeListener { stars ->
            onRatingChanged(stars)
        }

        binding.toolbar.setTitleTextAppearance(this, R.style.toolbar_text_appearance)
        binding.toolbar.setNavigationOnClickListener { v -> onBackClicked(v) }

        val sPostText = SpannableString(getString(R.string.postReviewTitle))
        sPostText.setSpan(
            TextAppearanceSpan(this, R.style.toolbar_menu_text),
            0, sPostText.length, 0
        )
        // The toolbar's menu must already contain postReview, since the title is set on the item
        // that findItem returns.
        binding.toolbar.menu.findItem(R.id.postReview).title = sPostText


        // Set up the menu item click listener
        binding.toolbar.setOnMenuItemClickListener { item -> submitReview(item) }
    }


    /**
     * The options menu gets its own post item, which is styled the same way and wired to
     * submitReviewFromMenu rather than to submitReview.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.write_review_menu, menu)

        val item = menu.getItem(0)
        val sPostText = SpannableString(getString(R.string.postReviewTitle))
        sPostText.setSpan(
            TextAppearanceSpan(this, R.style.toolbar_menu_text),
            0, sPostText.length, 0
        )
        item.title = sPostText

        item.setOnMenuItemClickListener { item ->
            submitReviewFromMenu(item)
        }


        return true
    }


    override fun onResume() {
        super.onResume()
        // Attaches the listener again after onStop removed it, and loads the stored review again.
        initFirebase()
    }

    override fun onStart() {
        super.onStart()
        // Hide the keyboard if a view has focus:
        val view = this.currentFocus
        if (view != null) {
            val imm = this
                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Relies on postsRef and recipeListener having been set by initFirebase in onCreate.
        postsRef.removeEventListener(recipeListener)
    }
}
