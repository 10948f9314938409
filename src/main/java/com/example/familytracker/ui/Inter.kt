package com.example.familytracker.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.familytracker.R

val Inter = FontFamily(Font(R.font.inter))
