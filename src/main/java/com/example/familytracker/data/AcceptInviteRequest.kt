package com.example.familytracker.data

data class AcceptInviteRequest(
    val token: String
)
