/*
 * Hosts the sign-in screen: phones are locked to portrait, the layout comes from view binding, and
 * the toolbar's navigation button acts as back. A SignInFragment is placed in the container with
 * the caller's "fromActivity" extra passed on as its argument.
 */
package com.seltaria.healthyrecipes

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import app.signin.SignInFragment

import com.seltaria.healthyrecipes.databinding.ActivityRegistrationBinding

class RegistrationActivity : AppCompatActivity() {


    private lateinit var binding: ActivityRegistrationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The resource boolean decides rotation; tablets keep free orientation, everything else is
        // fixed to portrait.
        val isTablet = resources.getBoolean(R.bool.isTablet)
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Inflate the layout using view binding
        binding = ActivityRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must follow the binding assignment, since binding is lateinit and reading it earlier
        // throws.
        setupToolbar()
        // May be null when the caller set no extra; it is forwarded unchanged.
        val fromActivity = intent.getStringExtra("fromActivity")

        val fragment = SignInFragment()
        val bundle = Bundle()
        bundle.putString("fromActivity", fromActivity)
        fragment.arguments = bundle

        // replace removes any fragment already in the container, so a recreated activity ends up
        // with exactly one fresh SignInFragment.
        supportFragmentManager.beginTransaction()
            .replace(binding.fragmentContainer.id, fragment)
            .commit()


    }

    private fun setupToolbar() {
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbar_text_appearance)
        binding.toolbar.setNavigationOnClickListener { view: View -> onNavigationClick(this, view) }

    }

    private fun onNavigationClick(activity: RegistrationActivity, view: View) {
        activity.onBackPressed()
    }


}
