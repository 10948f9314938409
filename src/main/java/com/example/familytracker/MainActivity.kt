package com.example.familytracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import com.example.familytracker.ui.AppUpdatePrompt
import com.example.familytracker.ui.FamilyTrackerRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as FamilyTrackerApp).appGraph
        setContent {
            FamilyTrackerRoot(graph)
            CompositionLocalProvider(LocalAppGraph provides graph) { AppUpdatePrompt() }
        }
    }
}
