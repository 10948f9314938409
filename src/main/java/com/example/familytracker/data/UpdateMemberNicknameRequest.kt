package com.example.familytracker.data

/**
 * A null or blank nickname makes shownName fall back to email.
 */
data class UpdateMemberNicknameRequest(
    val nickname: String?
)
