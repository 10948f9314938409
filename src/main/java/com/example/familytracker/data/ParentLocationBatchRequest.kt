/*
 * Wraps several parent location items to send in one request.
 */
package com.example.familytracker.data

data class ParentLocationBatchRequest(
    val items: List<ParentLocationItemRequest>
)
