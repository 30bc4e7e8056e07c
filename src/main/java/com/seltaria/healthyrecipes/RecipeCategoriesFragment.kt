/*
 * Builds the recipe-categories screen: a general search button, four meal-time search buttons and
 * a column of category rows, each of which calls openSearch on the hosting HomeActivity with a
 * code string. onCreateView inflates the layout, wires the buttons, then inflates category rows
 * one by one and appends them to categoriesContainer. The search buttons log an analytics event
 * through logSearchEvent before opening search, while category rows open it directly. The view
 * binding exists only between onCreateView and onDestroyView, and every handler casts the host to
 * HomeActivity, so the fragment must be attached to one.
 */
package com.seltaria.healthyrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import holder.AppContextHolder
import com.seltaria.healthyrecipes.databinding.FragmentRecipeCategoriesBinding
import com.seltaria.healthyrecipes.databinding.RecipeCategoryItemBinding

class RecipeCategoriesFragment : Fragment() {
    /**
     * Backing field for the view binding; non-null only from onCreateView until onDestroyView.
     */
    private var _binding: FragmentRecipeCategoriesBinding? = null
    /**
     * Throws if read while _binding is null, so it may only be used between onCreateView and
     * onDestroyView, not from callbacks that could run after the view is gone.
     */
    private val binding get() = _binding!!

    /**
     * Sends one analytics event named eventName with the given item id and content type; the
     * search handlers pass the event name twice and "search" as screen, e.g. ("search_lunch",
     * "search_lunch", "search").
     */
    private fun logSearchEvent(eventName: String, itemId: String, screen: String) {
        // Obtained from AppContextHolder.appContext instead of requireContext(), so this call does
        // not need the fragment's own context.
        val analytics = FirebaseAnalytics.getInstance(AppContextHolder.appContext)
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, screen)
        }
        analytics.logEvent(eventName, bundle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view to container
        // itself; container is passed so the root's layout params are resolved against it.
        _binding = FragmentRecipeCategoriesBinding.inflate(inflater, container, false)
        val view = binding.root

        binding.searchAll.setOnClickListener { onSearchGeneralClick(it) }

        // Кнопки поиска по приёму пищи скрыты, если номер первого рецепта короче трёх символов
        if (ArrayStore.recipes[0].number.length < 3) {
            // Reached when the first recipe's number has 0 to 2 characters, e.g. "12"; indexing
            // [0] requires ArrayStore.recipes to be non-empty. GONE also removes the buttons from
            // layout, and no listeners are set on them.
            binding.searchBreakfast.visibility = View.GONE
            binding.searchLunch.visibility = View.GONE
            binding.searchDinner.visibility = View.GONE
            binding.searchSupper.visibility = View.GONE
        } else {
            // Listeners are attached only in this branch, e.g. a first recipe number "123" (length
            // 3) shows all four buttons.
            binding.searchBreakfast.setOnClickListener { onSearchBreakfastClick(it) }
            binding.searchLunch.setOnClickListener { onSearchLunchClick(it) }
            binding.searchDinner.setOnClickListener { onSearchDinnerClick(it) }
            binding.searchSupper.setOnClickListener { onSearchSupperClick(it) }
        }

        // Результаты сравнений не используются
        ArrayStore.lang == "uk"
        ArrayStore.lang == "ru"
        ArrayStore.lang == "kk"
        ArrayStore.lang == "az"
        ArrayStore.lang == "be"
        ArrayStore.lang == "ka"
        ArrayStore.lang == "ky"
        ArrayStore.lang == "hy"


        // Each pass inflates a fresh row, sets its title and click target by index, tints it and
        // appends it; the order of addView calls is the on-screen order.
        for (i in 0..14) {
            // Inflated without a parent; the row is attached later by addView.
            val categoryBinding = RecipeCategoryItemBinding.inflate(layoutInflater)
            val categoryView = categoryBinding.root

            // Index i selects both the title R.string.category_i and a handler that sends the same
            // number as a string, e.g. i = 3 shows category_3 and opens search with "3".
            when (i) {
                0 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_0)
                    categoryBinding.categoryTitle.setOnClickListener {onCategory0Click(it) }
                }

                1 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_1)
                    categoryBinding.categoryTitle.setOnClickListener {onCategory1Click(it) }
                }

                2 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_2)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory2Click(it) }
                }

                3 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_3)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory3Click(it) }
                }

                4 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_4)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory4Click(it) }
                }

                5 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_5)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory5Click(it) }
                }

                6 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_6)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory6Click(it) }
                }

                7 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_7)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory7Click(it) }
                }

                8 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_8)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory8Click(it) }
                }

                9 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_9)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory9Click(it) }
                }

                10 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_10)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory10Click(it) }
                }

                11 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_11)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory11Click(it) }
                }

                12 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_12)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory12Click(it) }
                }

                13 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_13)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory13Click(it) }
                }

                14 -> {
                    categoryBinding.categoryTitle.text = getString(R.string.category_14)
                    categoryBinding.categoryTitle.setOnClickListener { onCategory14Click(it) }
                }

            }

            // Покраска четных позиций (0, 2, 4, ...)
            if (i % 2 == 0) {
                // For the five rows built, i = 0, 2 and 4 get category_background, while rows 1
                // and 3 keep the row layout's own background; requireContext() succeeds because
                // onCreateView runs while the fragment is attached.
                categoryView.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.category_background
                    )
                )
            }

            // Added before the break check, so the row for i = 4 is still shown when the loop
            // stops.
            binding.categoriesContainer.addView(categoryView)

            // Показываются только первые пять категорий
            if (i == 4)
                break
        }

        // Root of the fragment binding, now holding the appended category rows.
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the old view hierarchy while the fragment instance may live on; any later read
        // of binding throws.
        _binding = null
    }

    /**
     * Opens search with an empty code. The cast throws if the fragment is detached, since
     * getActivity() then returns null, or if the host is not a HomeActivity.
     */
    private fun onSearchGeneralClick(view: View) {
        val eventName = "search_general"
        logSearchEvent(eventName, eventName, "search")
        val activity = getActivity() as HomeActivity
        activity.openSearch("")
    }

    /**
     * Meal-time codes do not follow the button order: breakfast sends "100", supper "101", lunch
     * "102", dinner "103".
     */
    private fun onSearchBreakfastClick(view: View) {
        val eventName = "search_breakfast"
        logSearchEvent(eventName, eventName, "search")
        val activity = getActivity() as HomeActivity
        activity.openSearch("100")
    }

    /**
     * Same log-then-open sequence as breakfast, with event "search_lunch" and code "102".
     */
    private fun onSearchLunchClick(view: View) {
        val eventName = "search_lunch"
        logSearchEvent(eventName, eventName, "search")
        val activity = getActivity() as HomeActivity
        activity.openSearch("102")
    }

    /**
     * Event "search_dinner" and code "103".
     */
    private fun onSearchDinnerClick(view: View) {
        val eventName = "search_dinner"
        logSearchEvent(eventName, eventName, "search")
        val activity = getActivity() as HomeActivity
        activity.openSearch("103")
    }

    /**
     * Event "search_supper" and code "101", which sits between breakfast and lunch in the code
     * sequence.
     */
    private fun onSearchSupperClick(view: View) {
        val eventName = "search_supper"
        logSearchEvent(eventName, eventName, "search")
        val activity = getActivity() as HomeActivity
        activity.openSearch("101")
    }

    /**
     * Category handlers skip analytics and send the row index as the code, so onCategoryNClick
     * sends "N"; it has to stay in step with the R.string.category_N title set for the same index
     * in onCreateView.
     */
    private fun onCategory0Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("0")
    }

    private fun onCategory1Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("1")
    }

    private fun onCategory2Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("2")
    }

    private fun onCategory3Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("3")
    }

    private fun onCategory4Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("4")
    }

    private fun onCategory5Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("5")
    }

    private fun onCategory6Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("6")
    }

    private fun onCategory7Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("7")
    }

    private fun onCategory8Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("8")
    }

    private fun onCategory9Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("9")
    }

    /**
     * Two-digit indices follow the same rule: index 10 sends "10".
     */
    private fun onCategory10Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("10")
    }

    private fun onCategory11Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("11")
    }

    private fun onCategory12Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("12")
    }

    private fun onCategory13Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("13")
    }

    /**
     * Highest index in the when of onCreateView and in its 0..14 range; adding a category needs a
     * new string, a when branch, a wider range and a handler like this one.
     */
    private fun onCategory14Click(view: View) {
        val activity = getActivity() as HomeActivity
        activity.openSearch("14")
    }
}
