/*
 * Holds a family's numeric id and its name.
 */
package com.example.familytracker.data

data class FamilyResponse(
    val id: Long,
    val name: String
)
