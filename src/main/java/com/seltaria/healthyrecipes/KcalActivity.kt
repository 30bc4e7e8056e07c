/*
 * Inflates its layout through view binding and closes itself when the toolbar's navigation icon is
 * tapped. It reads no extras and keeps no state.
 */
package com.seltaria.healthyrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.seltaria.healthyrecipes.databinding.ActivityKcalBinding

/** The calorie-calculator screen the recipe's calorie card opens: a titled page with a way back. */
class KcalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityKcalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
    }
}
