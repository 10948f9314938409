package com.example.familytracker.data

/**
 * message explains a lock and may be null when creation is allowed.
 */
data class FamilyCreationStatusResponse(
    val locked: Boolean,
    val message: String?
)
