/*
 * lateinit: reading appContext before either activity sets it throws
 * UninitializedPropertyAccessException.
 */
package holder

import android.content.Context

/** The application context, set where the app starts (SplashScreenActivity, HomeActivity). */
object AppContextHolder {
    lateinit var appContext: Context
}
