package com.example.familytracker.data

data class CreateFamilyRequest(
    val name: String
)
