/*
 * Exposes the family-tracking backend to the app as suspend functions that each forward exactly
 * one call to the injected ApiService and return its result unchanged. Plain arguments are wrapped
 * into the matching request objects, so callers never build request bodies except for geofence
 * updates. Device-scoped calls take a raw device API token and turn it into a "Bearer"
 * authorization header, while all other calls pass no credentials. No state is kept besides api
 * and no call order is enforced, and nothing is caught here, so any exception ApiService throws
 * reaches the caller.
 */
package com.example.familytracker.data

/**
 * The api instance is the only dependency, and every method delegates to it.
 */
class FamilyRepository(
    private val api: ApiService
) {

    suspend fun getMyFamilies(): List<FamilyResponse> {
        return api.getMyFamilies()
    }

    suspend fun getFamilyCreationStatus(): FamilyCreationStatusResponse {
        return api.getFamilyCreationStatus()
    }

    /**
     * The name is wrapped into CreateFamilyRequest without any trimming or blank check.
     */
    suspend fun createFamily(name: String): FamilyResponse {
        return api.createFamily(CreateFamilyRequest(name))
    }

    suspend fun getFamilyDetails(familyId: Long): FamilyDetailsResponse {
        return api.getFamilyDetails(familyId)
    }

    suspend fun updateFamilyName(familyId: Long, name: String): FamilyDetailsResponse {
        return api.updateFamilyName(familyId, UpdateFamilyNameRequest(name))
    }

    /**
     * Whatever ApiService returns is discarded, so callers only see success or a thrown exception.
     */
    suspend fun deleteFamily(familyId: Long) {
        api.deleteFamily(familyId)
    }

    suspend fun leaveFamily(familyId: Long) {
        api.leaveFamily(familyId)
    }

    suspend fun listMembers(familyId: Long): List<FamilyMemberResponse> {
        return api.listMembers(familyId)
    }

    /**
     * The role is sent as a raw string with no check against known roles, and the reply comes back
     * as an untyped map.
     */
    suspend fun updateMemberRole(
        familyId: Long,
        memberId: Long,
        role: String
    ): Map<String, Any?> {
        return api.updateMemberRole(
            familyId = familyId,
            memberId = memberId,
            request = UpdateMemberRoleRequest(role = role)
        )
    }

    /**
     * The set goes out as allowedPermissions exactly as given, so an empty set is forwarded too;
     * as a Set it already holds no duplicates.
     */
    suspend fun updateMemberPermissions(
        familyId: Long,
        memberId: Long,
        permissions: Set<String>
    ): Map<String, Any?> {
        return api.updateMemberPermissions(
            familyId = familyId,
            memberId = memberId,
            request = UpdateMemberPermissionsRequest(allowedPermissions = permissions)
        )
    }

    suspend fun updateMemberNickname(
        familyId: Long,
        memberId: Long,
        nickname: String
    ): FamilyMemberResponse {
        return api.updateMemberNickname(
            familyId = familyId,
            memberId = memberId,
            request = UpdateMemberNicknameRequest(nickname = nickname)
        )
    }

    suspend fun deleteFamilyMember(
        familyId: Long,
        memberId: Long
    ): Map<String, Any?> {
        return api.deleteFamilyMember(
            familyId = familyId,
            memberId = memberId
        )
    }

    /**
     * Both flags default to null, so a caller can change one setting alone. For example,
     * updateMyMemberSettings(7, receivePushAlerts = true) sends parentLocationSharingEnabled as
     * null in the request.
     */
    suspend fun updateMyMemberSettings(
        familyId: Long,
        parentLocationSharingEnabled: Boolean? = null,
        receivePushAlerts: Boolean? = null
    ): Map<String, Any?> {
        return api.updateMyMemberSettings(
            familyId = familyId,
            request = UpdateMemberSettingsRequest(
                parentLocationSharingEnabled = parentLocationSharingEnabled,
                receivePushAlerts = receivePushAlerts
            )
        )
    }

    /**
     * Unlike most methods here, the caller builds the request itself and only a geofence id is
     * passed, with no family id.
     */
    suspend fun updateGeofence(geofenceId: Long, request: UpdateGeofenceRequest): GeofenceResponse {
        return api.updateGeofence(geofenceId, request)
    }

    /**
     * A null email is forwarded as null in InviteCreateRequest, not replaced by an empty string.
     */
    suspend fun createInvite(
        familyId: Long,
        email: String?,
        role: String
    ): CreateFamilyInviteResponse {
        return api.createInvite(
            familyId = familyId,
            request = InviteCreateRequest(
                email = email,
                role = role
            )
        )
    }

    suspend fun getMyInvites(): List<FamilyInviteResponse> {
        return api.getMyInvites()
    }

    /**
     * The token is wrapped into AcceptInviteRequest and any reply is dropped, whereas
     * acceptInviteById returns the resulting member.
     */
    suspend fun acceptInvite(token: String) {
        api.acceptInvite(
            request = AcceptInviteRequest(token)
        )
    }

    suspend fun acceptInviteById(inviteId: Long): FamilyMemberResponse {
        return api.acceptInviteById(inviteId)
    }

    suspend fun declineInviteById(inviteId: Long): Map<String, Any?> {
        return api.declineInviteById(inviteId)
    }

    suspend fun getInviteByToken(token: String): DeepLinkInviteResponse {
        return api.getInviteByToken(token)
    }

    /**
     * All four values go into a single request body, and nothing is passed as a separate argument.
     */
    suspend fun registerChildDevice(
        familyId: Long,
        childName: String,
        deviceUuid: String,
        platform: String
    ): ChildDeviceResponse {
        return api.registerChildDevice(
            RegisterChildDeviceRequest(
                familyId = familyId,
                childName = childName,
                deviceUuid = deviceUuid,
                platform = platform
            )
        )
    }

    suspend fun getChildDevicesByFamily(familyId: Long): List<ChildDeviceResponse> {
        return api.getChildDevicesByFamily(familyId)
    }

    suspend fun deleteChildDevice(childDeviceId: Long): Map<String, Any?> {
        return api.deleteChildDevice(childDeviceId)
    }

    suspend fun regenerateChildDeviceToken(childDeviceId: Long): ChildDeviceTokenResponse {
        return api.regenerateChildDeviceToken(childDeviceId)
    }

    suspend fun regenerateChildDevicePairCode(childDeviceId: Long): ChildDevicePairCodeResponse {
        return api.regenerateChildDevicePairCode(childDeviceId)
    }

    suspend fun regenerateChildDeviceSettingsPin(childDeviceId: Long): ChildDeviceSettingsPinResponse {
        return api.regenerateChildDeviceSettingsPin(childDeviceId)
    }

    suspend fun claimChildDevicePairCode(code: String): ClaimChildDevicePairCodeResponse {
        return api.claimChildDevicePairCode(ClaimChildDevicePairCodeRequest(code = code))
    }

    /**
     * The token must be passed bare, because "Bearer " is prepended here. A token "abc" becomes
     * "Bearer abc", while passing "Bearer abc" would produce "Bearer Bearer abc".
     */
    suspend fun getDeviceMe(deviceApiToken: String): DeviceMeResponse {
        return api.getDeviceMe("Bearer $deviceApiToken")
    }

    suspend fun verifyDeviceSettingsPin(
        deviceApiToken: String,
        pin: String
    ): VerifyDeviceSettingsPinResponse {
        // This uses the same header format as getDeviceMe, and the pin is sent as a string, so
        // leading zeros are preserved.
        return api.verifyDeviceSettingsPin(
            authorization = "Bearer $deviceApiToken",
            request = VerifyDeviceSettingsPinRequest(pin = pin)
        )
    }

    suspend fun sendDeviceLocations(
        deviceApiToken: String,
        items: List<DeviceLocationItemRequest>
    ): Map<String, Any?> {
        // The items list is wrapped in a DeviceLocationBatchRequest under the device token, and an
        // empty list is forwarded unchanged.
        return api.sendDeviceLocations(
            authorization = "Bearer $deviceApiToken",
            request = DeviceLocationBatchRequest(items = items)
        )
    }

    /**
     * Like enableChildTracking, this returns nothing and discards any response.
     */
    suspend fun disableChildTracking(childDeviceId: Long) {
        api.disableChildTracking(childDeviceId)
    }

    suspend fun enableChildTracking(childDeviceId: Long) {
        api.enableChildTracking(childDeviceId)
    }

    suspend fun getLastKnownLocation(childDeviceId: Long): LastKnownLocationResponse {
        return api.getLastKnownLocation(childDeviceId)
    }

    /**
     * from and to are passed through as strings, unparsed, so their format must be the one
     * ApiService expects.
     */
    suspend fun getLocationHistory(
        childDeviceId: Long,
        from: String,
        to: String
    ): List<LastLocationResponse> {
        return api.getLocationHistory(childDeviceId, from, to)
    }

    suspend fun getParentLocationHistory(
        familyId: Long,
        parentDeviceId: Long,
        from: String,
        to: String
    ): List<ParentLocationHistoryResponse> {
        return api.getParentLocationHistory(familyId, parentDeviceId, from, to)
    }

    suspend fun getFamilyMapSnapshot(familyId: Long): FamilyMapSnapshotResponse {
        return api.getFamilyMapSnapshot(familyId)
    }

    /**
     * currentDeviceUuid is used twice, as its own argument and as the body's deviceUuid, so the
     * two values always match.
     */
    suspend fun registerParentDevice(
        familyId: Long,
        currentDeviceUuid: String,
        deviceName: String,
        platform: String
    ): ParentDeviceResponse {
        return api.registerParentDevice(
            currentDeviceUuid = currentDeviceUuid,
            request = RegisterParentDeviceRequest(
                familyId = familyId,
                deviceUuid = currentDeviceUuid,
                deviceName = deviceName,
                platform = platform
            )
        )
    }

    /**
     * This takes the same inputs as getFamilyParentDevices but calls a different endpoint.
     */
    suspend fun getMyParentDevices(
        familyId: Long,
        currentDeviceUuid: String
    ): List<ParentDeviceResponse> {
        return api.getMyParentDevices(
            familyId = familyId,
            currentDeviceUuid = currentDeviceUuid
        )
    }

    suspend fun getFamilyParentDevices(
        familyId: Long,
        currentDeviceUuid: String
    ): List<ParentDeviceResponse> {
        return api.getFamilyParentDevices(
            familyId = familyId,
            currentDeviceUuid = currentDeviceUuid
        )
    }

    suspend fun deactivateParentDevice(
        familyId: Long,
        parentDeviceId: Long
    ): Map<String, Any?> {
        return api.deactivateParentDevice(
            familyId = familyId,
            parentDeviceId = parentDeviceId
        )
    }

    suspend fun activateParentDevice(
        familyId: Long,
        parentDeviceId: Long
    ): Map<String, Any?> {
        return api.activateParentDevice(
            familyId = familyId,
            parentDeviceId = parentDeviceId
        )
    }

    suspend fun deleteParentDevice(
        familyId: Long,
        parentDeviceId: Long
    ): Map<String, Any?> {
        return api.deleteParentDevice(
            familyId = familyId,
            parentDeviceId = parentDeviceId
        )
    }

    /**
     * The location is found by the caller's device UUID, whereas getParentDeviceLocation looks it
     * up by parentDeviceId.
     */
    suspend fun getMyParentLocation(
        familyId: Long,
        currentDeviceUuid: String
    ): ParentLastKnownLocationResponse {
        return api.getMyParentLocation(
            familyId = familyId,
            currentDeviceUuid = currentDeviceUuid
        )
    }

    suspend fun getParentDeviceLocation(
        familyId: Long,
        parentDeviceId: Long
    ): ParentLastKnownLocationResponse {
        return api.getParentDeviceLocation(
            familyId = familyId,
            parentDeviceId = parentDeviceId
        )
    }

    /**
     * The arguments are passed positionally to ApiService. Because deviceUuid, deviceName and
     * platform are all strings, changing their order would still compile but send swapped values.
     */
    suspend fun sendParentLocations(
        familyId: Long,
        deviceUuid: String,
        deviceName: String,
        platform: String,
        items: List<ParentLocationItemRequest>
    ): Map<String, Any?> {
        return api.sendParentLocations(
            familyId,
            deviceUuid,
            deviceName,
            platform,
            ParentLocationBatchRequest(items = items)
        )
    }


    /**
     * The installed version code is forwarded as a Long, and the result is returned without
     * comparing it here.
     */
    suspend fun getLatestAndroidAppUpdate(
        currentVersionCode: Long
    ): AndroidAppUpdateResponse {
        return api.getLatestAndroidAppUpdate(currentVersionCode)
    }
}
