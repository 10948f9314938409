package com.example.familytracker.data

/**
 * A null or blank nickname makes getShownName fall back to email.
 */
data class UpdateMemberNicknameRequest(
    val nickname: String?
)
