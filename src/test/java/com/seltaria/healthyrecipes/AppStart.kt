/*
 * Walks a chain of at most three activities. Each one is built and set up, then the test polls for
 * the activity it starts and prints its screen. The next activity is built from that started
 * intent. The walk stops early when an activity starts nothing.
 */
package com.seltaria.healthyrecipes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The app's start on its host here, Robolectric (README: `mvn -q test -Dtest=AppStart`): launches the manifest's
 * launcher activity as Android would, lets it run on (the main looper advanced past its timers) to each activity it
 * starts, and prints what a user sees on each screen: the activity, its toolbar title and its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The app's data folder, which Android makes at install; the code names it from the working directory.
        File("data/data/${app.packageName}").mkdirs()
        // The !! fails the run at once if the manifest declares no launcher activity.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        repeat(3) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup takes the activity through create, start and resume and makes it visible, so
            // views are laid out before they are printed.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next = shadowOf(activity).nextStartedActivity
            // Up to 100 rounds, each a 50 ms real sleep plus 100 ms of looper time. Background
            // threads get time to finish and posted timers fire, about 10 s of looper time in all.
            for (step in 0 until 100) {
                if (next != null) break
                Thread.sleep(50)
                shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
                next = shadowOf(activity).nextStartedActivity
            }
            show(activity)
            // A null next ends the test right after the current screen is printed.
            intent = next ?: return
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        val toolbar = find(activity.window.decorView, Toolbar::class.java)
        println("title: ${toolbar?.title ?: activity.title}")
        texts(activity.window.decorView)
    }

    /**
     * A depth-first search that returns the first match in tree order, or null when no view of the
     * type exists.
     */
    private fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun texts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text.toString().replace('\n', ' ')}")
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it)) }
    }
}
