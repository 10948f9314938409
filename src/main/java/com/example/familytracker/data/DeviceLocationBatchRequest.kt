package com.example.familytracker.data

data class DeviceLocationBatchRequest(
    val items: List<DeviceLocationItemRequest>
)
