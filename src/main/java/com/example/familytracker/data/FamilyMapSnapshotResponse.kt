/*
 * Groups one family's child and parent map entries with the UTC time the snapshot was generated.
 */
package com.example.familytracker.data

data class FamilyMapSnapshotResponse(
    val familyId: Long,
    val familyName: String,
    val children: List<FamilyMapChildItemResponse>,
    val parents: List<FamilyMapParentItemResponse>,
    val generatedAtUtc: String
)
