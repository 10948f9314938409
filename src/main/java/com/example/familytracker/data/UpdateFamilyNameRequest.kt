package com.example.familytracker.data

data class UpdateFamilyNameRequest(
    val name: String
)
