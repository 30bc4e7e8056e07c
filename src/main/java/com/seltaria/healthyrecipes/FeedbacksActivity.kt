/*
 * This screen lists the reviews of one recipe stored in Firebase Realtime Database, under a header
 * with the average mark, the review count and a write button. onCreate reads the recipe number and
 * title from the intent and builds the header and list views. Each onResume shows both views again
 * and attaches a value listener to that recipe's review path. Every snapshot rebuilds printList,
 * recomputes kolAll and markValue, sorts the rows newest first and gives a new FeedsAdapter to the
 * list. printList is the one list shared by the listener and the adapter, and onStop detaches the
 * listener.
 */
package com.seltaria.healthyrecipes

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.seltaria.healthyrecipes.databinding.ActivityFeedbacksBinding
import com.seltaria.healthyrecipes.databinding.FeedsHeaderBinding
import com.seltaria.healthyrecipes.databinding.FeedsListBinding
import com.seltaria.healthyrecipes.databinding.ItemFeedBinding
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat

class FeedbacksActivity : AppCompatActivity() {

  private lateinit var binding: ActivityFeedbacksBinding
  private var numRecipe = ""
  private var recipeTitle = ""
  private lateinit var database: DatabaseReference
  private lateinit var firebaseAnalytics:FirebaseAnalytics
  /**
   * One map per review, keyed by the key fields below; the listener empties and refills this same
   * list, so every adapter created from it sees the new rows.
   */
  private lateinit var printList: ArrayList<HashMap<String, String>>
  private var postsRef: DatabaseReference? = null
  /**
   * Keys of each row map; keyDate must stay "DATE", the key DateComparator reads.
   */
  private var keyName = "NAME"
  private var keyRating = "RATING"
  private var keyImage = "IMAGE"
  private var keyBody = "BODY"
  private var keyUid = "UID"
  private var keyDate = "DATE"
  /**
   * Kept so the same listener can be removed in onStop and before a new one is attached.
   */
  private var recipeListener: ValueEventListener? = null
  /**
   * Review count and unrounded average from the latest snapshot, handed to the write-review
   * screen.
   */
  private var kolAll = 0
  private var markValue = 0f
  private val appContext: Context = this

  private lateinit var markAll: TextView
  private lateinit var kolFeedsAll: TextView
  private lateinit var feedsList: RecyclerView
  private lateinit var markView: View
  private lateinit var feedsView: View

  /**
   * Sets feedsList, which setupRecycler and the listener need, so this runs in onCreate before
   * onResume.
   */
  private fun createFeedsView():View {
    val feedsBinding = FeedsListBinding.inflate(layoutInflater)
    val feedsView = feedsBinding.root
    feedsList = feedsBinding.feedsRecycler
    return feedsView
  }

  /**
   * The header shows zero values until the first snapshot arrives.
   */
  private fun createMarkView():View {
    val headerBinding = FeedsHeaderBinding.inflate(layoutInflater)
    val markView = headerBinding.root
    markAll = headerBinding.markFeeds
    kolFeedsAll = headerBinding.kolFeeds
    markAll.text = "0"
    kolFeedsAll.text = String.format(getString(R.string.textMarksWithValue), "0")

     // рэкомендуем пользователю сначала зарегистрироваться путем авторизации либо аутентификации
    headerBinding.writeButton.setOnClickListener {
      val connectivityMan = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val activeNetInfo = connectivityMan.activeNetworkInfo
      // Without an active connection the user only sees a snackbar and nothing is opened.
      if (activeNetInfo != null && activeNetInfo.isConnected) {
        val mAuth = FirebaseAuth.getInstance()
        // A signed-in user goes straight to the review screen; anyone else is sent to registration
        // first.
        if (mAuth.currentUser != null) {
          val intent = Intent(this, WriteReviewActivity::class.java)
          intent.putExtra("numRecipe", numRecipe)
          intent.putExtra("titleRecipe", recipeTitle)
          // The review screen updates the totals from these, as when opened from the recipe.
          intent.putExtra("kol", kolAll)
          intent.putExtra("mark", markValue)
          startActivity(intent)
        } else {
          val intent = Intent(this, RegistrationActivity::class.java)
          intent.putExtra("fromActivity", "Recipe")
          startActivity(intent)
        }
      } else {
        showSnackbar(
          getText(R.string.no_internet) as String
        )
      }
    }
    return markView
  }

  // возвращаем true в этих двух случаях
  // Контекст не является объектом Activity
  // Либо контекст является объектом Activity и при этом мы не уничтожили текущую активность и она не завершается
  // true означает что можно продолжать работу в текущей активности
  private fun isActivityValid(context: Context?): Boolean {
    var isValid = true
    if (context == null) {
      isValid = false
    } else {
      if (context is Activity) {
        isValid = !(context.isDestroyed || context.isFinishing)
      }
    }
    return isValid
  }

  private fun setupFirebase() {
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle()
    bundle.putString("full_text", "feeds screen")
    firebaseAnalytics.logEvent("feeds_screen", bundle)

    // Root reference, used both for the review path and for the report writes in the adapter.
    database = FirebaseDatabase.getInstance().getReference()

    // A resume with no stop before it comes back here with the last listener still attached.
    recipeListener?.let { postsRef?.removeEventListener(it) }

    // Path is <databaseRoot string>/user-posts/<numRecipe>; each child under it is one review map.
    postsRef = database.child(getText(R.string.databaseRoot).toString())
      .child("user-posts").child(numRecipe)

    // Firebase keeps this path synced locally even with no listener, so reviews can still show
    // offline.
    postsRef!!.keepSynced(true)

    recipeListener = object : ValueEventListener {
      override fun onDataChange(dataSnapshot: DataSnapshot) {
        // One child per review; 0 means there is nothing stored under the recipe.
        val num = dataSnapshot.childrenCount.toInt()
        printList.clear()
        var rating = 0F
        if (num > 0) {
          // The snapshot value maps child keys to review maps; the order of the values does not
          // matter because the rows are sorted below.
          val reviewsByKey = dataSnapshot.value as Map<String, Any>
          val reviews: Array<Any> = reviewsByKey.values.toTypedArray()

          for (i in 0 until num) {
            val map = HashMap<String, String>()
            val review = reviews[i] as HashMap<String, Any>
            map[keyRating] = ((review["starCount"]).toString())
            map[keyName] = (review["author"]).toString()
            map[keyBody] = (review["body"]).toString()
            map[keyUid] = (review["uid"]).toString()
            map[keyImage] = (review["photoUser"]).toString()
            // A missing date becomes "", which onBindViewHolder shows as blank text and
            // DateComparator puts last.
            if (review["date"] != null) {
              map[keyDate] = review["date"].toString()
            } else {
              map[keyDate] = ""
            }
            printList.add(map)

            // Example: stars 5, 4 and 4 give rating 13, num 3, markValue 4.3333335 and a header of
            // 4.3.
            rating += (review["starCount"]).toString()
                     .toInt().toFloat()
          }
        }
        kolAll = num
        markValue = if (num != 0) rating / num else 0f
        if (num != 0) {
          var average = rating / num
          markAll.text = String.format(roundUp(average, 1) .toString())
          kolFeedsAll.text = String.format(getString(R.string.textMarksWithValue), num)
        } else {
          markAll.text = "0"
          kolFeedsAll.text = String.format(getString(R.string.textMarksWithValue), "0")
          // With no reviews the header is taken out of the layout; onResume adds it back.
          binding.content.removeView(markView)
          // printList is empty now, so the rows of the reviews that were shown go as well.
          feedsList.adapter?.notifyDataSetChanged()
        }

        // The sorted copy is written back into printList itself rather than a new list, because
        // the adapter holds that list object.
        if (printList.size > 0) {
          val dateComparator = DateComparator()
          val sortedList: List<HashMap<String, String>> = printList.sortedWith(dateComparator)
          printList.clear()
          printList.addAll(sortedList)

          setupRecycler()
        }
      }

      // On a cancelled read, the counts and rows from the last snapshot stay on screen.
      override fun onCancelled(databaseError: DatabaseError) {}
    }
    // The listener fires once with the current data and again after every change under the path.
    postsRef!!.addValueEventListener(recipeListener!!)
  }

  private fun setupToolbar() {
    binding.toolbar.title = recipeTitle
    binding.toolbar.setTitleTextAppearance(this,R.style.toolbar_text_appearance)
    binding.toolbar.setNavigationOnClickListener { onBackPressed() }

  }

  private fun showSnackbar(msg: String) {
    Snackbar.make(binding.coordinator, msg, Snackbar.LENGTH_SHORT).show()
  }

  /**
   * Builds a new adapter on each call; it runs from onResume, even while printList is still empty,
   * and after each non-empty snapshot.
   */
  fun setupRecycler() {
    feedsList.setHasFixedSize(true)
    feedsList.layoutManager = LinearLayoutManager(appContext)
    feedsList.adapter = FeedsAdapter(printList)
  }

  // округляем число num до n знаков после запятой (HALF_UP)
  fun roundUp(num: Float, n: Int): BigDecimal {
    // Going through the Float's decimal string gives BigDecimal the digits that were printed, so
    // 4.25f becomes 4.25 and rounds to 4.3.
    val number = BigDecimal("" + num)
    return number.setScale(n, RoundingMode.HALF_UP)
  }

  // ***************************** класс FeedsAdapter *************************
  inner class FeedsAdapter(private val dataset: ArrayList<HashMap<String, String>>):RecyclerView.Adapter<FeedsAdapter.FeedViewHolder>() {
  // *************** вложенный класс FeedViewHolder *************************
    inner class FeedViewHolder(val binding: ItemFeedBinding):RecyclerView.ViewHolder(binding.root) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
      val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
      val feedBinding = ItemFeedBinding.inflate(layoutInflater,parent,false)
      return FeedViewHolder(feedBinding)

    }

    override fun getItemCount(): Int = dataset.size



    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
      // The stored star text is parsed back to a Float for the rating bar.
      holder.binding.ratingBar.setStar((dataset[position])[keyRating].toString().toFloat())

      val url = (dataset[position])[keyImage].toString()
      // A missing photoUser is stored as the text "null", whose four characters fall to the
      // default avatar branch.
      if (url.length > 5) {
        // Glide.with refuses an Activity that is destroyed, so the load is skipped in that case.
        if(isActivityValid(appContext)) {
          Glide.with(appContext)
            .load(url)
            .apply(RequestOptions()
              .placeholder(ContextCompat.getDrawable(appContext, R.drawable.default_avatar))
              .centerCrop()
              .circleCrop()
              .skipMemoryCache(true)
              .dontAnimate()
              .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(holder.binding.photo)
        }
      } else {
        if(isActivityValid(appContext)) {
        Glide.with(appContext)
          .load(R.drawable.default_avatar)
          .apply(RequestOptions()
            .placeholder(ContextCompat.getDrawable(appContext, R.drawable.default_avatar))
            .centerCrop()
            .skipMemoryCache(true)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL))
          .into(holder.binding.photo)
        }
      }

      holder.binding.nameText.text = (dataset[position])[keyName].toString()
      val body = (dataset[position])[keyBody].toString()

      // Visibility is set in both branches because view holders are reused across rows.
      if (body.isEmpty()) {
        holder.binding.bodyText.visibility = View.GONE
      } else {
        holder.binding.bodyText.visibility = View.VISIBLE
        holder.binding.bodyText.text = body
      }
      val params = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )

      // The date text holds epoch milliseconds, formatted as a medium date in the default locale.
      if ((dataset[position])[keyDate].toString().isNotEmpty()) {
        holder.binding.dateText.text = DateFormat.getDateInstance(DateFormat.MEDIUM)
          .format((dataset[position])[keyDate].toString().toLong())
      } else{
        holder.binding.dateText.text = ""
      }

      holder.itemView.layoutParams = params
      // пользователь сообщает, что комментарий неприемлем
      holder.binding.reportButton.setOnClickListener {

        // The key is the reviewer's uid, so another report on the same review overwrites the
        // earlier entry; position is the one captured at bind time.
        database.child("/Inappropriate/$numRecipe/${(dataset[position]) [keyUid]}").setValue(body)
        showSnackbar(getText(R.string.reportSent) as String)
      }
    }
  }
  //******************************************** конец класса FeedsAdapter **********************************

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)


    //фиксируем портретную ориентацию, если поворот экрана не разрешён
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    if (!resources.getBoolean(R.bool.allowRotation)) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    binding = ActivityFeedbacksBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Both extras are required; the !! throws if either is missing.
    numRecipe = intent.getStringExtra("numRecipe")!!
    recipeTitle = intent.getStringExtra("titleRecipe")!!

    // Created before any listener or adapter uses it, and kept for the life of the activity.
    printList = ArrayList()

    setupToolbar()

    feedsView = createFeedsView()
    markView = createMarkView()

    // Clearing first keeps the header and the list from being added twice.
    binding.content.removeAllViews()
    binding.content.addView(markView)
    binding.content.addView(feedsView)

  }

  override fun onResume() {
    super.onResume()
    // Rebuilding the layout here restores the header if an empty snapshot removed it.
    binding.content.removeAllViews()
    binding.content.addView(markView)
    binding.content.addView(feedsView)
    // The listener attached here delivers its snapshots later, so setupRecycler runs first with
    // the current list.
    setupFirebase()
    setupRecycler()
  }

  override fun onStart() {
    super.onStart()
    //закрываем софт клавиатуру которая могла появиться в режиме редактирования текста
    currentFocus?.let{
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      imm?.hideSoftInputFromWindow(it.windowToken, 0)
    }
  }

  override fun onStop() {
    super.onStop()
    if (postsRef != null) {
      // Detaching here stops updates while the screen is hidden; onResume attaches a new listener.
      postsRef!!.removeEventListener(recipeListener!!)
    }
  }
}
