package com.example.familytracker.push

import com.example.familytracker.data.ApiService

/**
 * Built by AppGraph; nothing calls it yet.
 */
class PushRepository(val api: ApiService)
