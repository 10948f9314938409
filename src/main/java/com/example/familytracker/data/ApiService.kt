/*
 * Declares the backend endpoints as Retrofit suspend functions for auth, families, invites,
 * members, geofences, child and parent devices, locations, app updates and map snapshots.
 * ApiClient creates the implementation, and each call suspends until the response arrives, then
 * returns the body decoded by Gson. Retrofit throws HttpException for any status outside 200–299,
 * so callers must catch it. Functions with no return type discard the body.
 */
package com.example.familytracker.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Sends RegisterRequest as a JSON body; a rejected registration surfaces as an HttpException,
     * not as a null result.
     */
    @POST("api/auth/register")
    suspend fun register(
        @Body request: RegisterRequest
    ): AuthResponse

    /**
     * Has the same request and response shape as register but posts to the login path.
     */
    @POST("api/auth/login")
    suspend fun login(
        @Body request: LoginRequest
    ): AuthResponse

    /**
     * Any status outside 200–299 throws here, so the caller decides what a rejected refresh means.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(@Body request: RefreshTokenRequest): AuthResponse

    // -------------------------
    // Families / members / invites
    // -------------------------

    @GET("api/families/my")
    suspend fun getMyFamilies(): List<FamilyResponse>

    /**
     * Takes no parameters, so only the request headers tell the server who is asking.
     */
    @GET("api/families/creation-status")
    suspend fun getFamilyCreationStatus(): FamilyCreationStatusResponse

    /**
     * The Long id is written into the path with toString, so 42 becomes api/families/42.
     */
    @GET("api/families/{familyId}")
    suspend fun getFamilyDetails(
        @Path("familyId") familyId: Long
    ): FamilyDetailsResponse

    /**
     * Callers may omit body; the default empty map is serialized by Gson as an empty JSON object,
     * so the POST still carries a body.
     */
    @POST("api/families/{familyId}/leave")
    suspend fun leaveFamily(
        @Path("familyId") familyId: Long,
        @Body body: Map<String, String> = emptyMap()
    )

    /**
     * A DELETE with no body; success is signalled only by not throwing.
     */
    @DELETE("api/families/{familyId}")
    suspend fun deleteFamily(
        @Path("familyId") familyId: Long
    )

    @POST("api/families")
    suspend fun createFamily(
        @Body request: CreateFamilyRequest
    ): FamilyResponse

    /**
     * Returns the full FamilyDetailsResponse, so callers can refresh their details from this
     * result without a second getFamilyDetails call.
     */
    @PUT("api/families/{familyId}/name")
    suspend fun updateFamilyName(
        @Path("familyId") familyId: Long,
        @Body request: UpdateFamilyNameRequest
    ): FamilyDetailsResponse

    /**
     * An empty JSON array decodes to an empty list, not to null.
     */
    @GET("api/families/{familyId}/members")
    suspend fun listMembers(
        @Path("familyId") familyId: Long
    ): List<FamilyMemberResponse>

    @POST("api/families/{familyId}/invites")
    suspend fun createInvite(
        @Path("familyId") familyId: Long,
        @Body request: InviteCreateRequest
    ): CreateFamilyInviteResponse

    /**
     * Retrofit URL-encodes the token query value, so characters such as + or / reach the server
     * intact.
     */
    @GET("api/family-invites/preview")
    suspend fun getInviteByToken(
        @Query("token") token: String
    ): DeepLinkInviteResponse

    /**
     * Sends the token in the body, unlike acceptInviteById, which puts the id in the path; returns
     * Unit.
     */
    @POST("api/family-invites/accept")
    suspend fun acceptInvite(
        @Body request: AcceptInviteRequest
    )

    @GET("api/family-invites/my")
    suspend fun getMyInvites(): List<FamilyInviteResponse>

    /**
     * Accepts the invite by its path id and returns the resulting FamilyMemberResponse.
     */
    @POST("api/family-invites/{inviteId}/accept")
    suspend fun acceptInviteById(
        @Path("inviteId") inviteId: Long
    ): FamilyMemberResponse

    /**
     * Gson decodes an untyped JSON object into Map<String, Any> with every number as a Double, so
     * 5 reads back as 5.0; this holds for each Map<String, Any> result in this interface.
     */
    @POST("api/family-invites/{inviteId}/decline")
    suspend fun declineInviteById(
        @Path("inviteId") inviteId: Long
    ): Map<String, Any>

    @DELETE("api/families/{familyId}/members/{memberId}")
    suspend fun deleteFamilyMember(
        @Path("familyId") familyId: Long,
        @Path("memberId") memberId: Long
    ): Map<String, Any>

    @PUT("api/families/{familyId}/members/{memberId}/role")
    suspend fun updateMemberRole(
        @Path("familyId") familyId: Long,
        @Path("memberId") memberId: Long,
        @Body request: UpdateMemberRoleRequest
    ): Map<String, Any>

    /**
     * Unlike the role and permissions updates, this returns a typed FamilyMemberResponse rather
     * than a map.
     */
    @PUT("api/families/{familyId}/members/{memberId}/nickname")
    suspend fun updateMemberNickname(
        @Path("familyId") familyId: Long,
        @Path("memberId") memberId: Long,
        @Body request: UpdateMemberNicknameRequest
    ): FamilyMemberResponse

    @PUT("api/families/{familyId}/members/{memberId}/permissions")
    suspend fun updateMemberPermissions(
        @Path("familyId") familyId: Long,
        @Path("memberId") memberId: Long,
        @Body request: UpdateMemberPermissionsRequest
    ): Map<String, Any>

    /**
     * The literal segment me stands where the other member routes put memberId, so this call
     * carries no member id.
     */
    @PUT("api/families/{familyId}/members/me/settings")
    suspend fun updateMyMemberSettings(
        @Path("familyId") familyId: Long,
        @Body request: UpdateMemberSettingsRequest
    ): Map<String, Any>

    /**
     * Keyed only by geofenceId, with no family id in the path.
     */
    @PUT("api/geofences/{geofenceId}")
    suspend fun updateGeofence(
        @Path("geofenceId") geofenceId: Long,
        @Body request: UpdateGeofenceRequest
    ): GeofenceResponse

    // -------------------------
    // Child devices / tracking
    // -------------------------

    @GET("api/child-devices/family/{familyId}")
    suspend fun getChildDevicesByFamily(
        @Path("familyId") familyId: Long
    ): List<ChildDeviceResponse>

    @POST("api/device-pair/claim")
    suspend fun claimChildDevicePairCode(
        @Body request: ClaimChildDevicePairCodeRequest
    ): ClaimChildDevicePairCodeResponse

    /**
     * The caller passes in the whole Authorization value, so any scheme prefix the server expects
     * must already be part of the string.
     */
    @POST("api/device/settings-pin/verify")
    suspend fun verifyDeviceSettingsPin(
        @Header("Authorization") authorization: String,
        @Body request: VerifyDeviceSettingsPinRequest
    ): VerifyDeviceSettingsPinResponse

    /**
     * Takes the same caller-supplied Authorization header as verifyDeviceSettingsPin.
     */
    @GET("api/device/me")
    suspend fun getDeviceMe(
        @Header("Authorization") authorization: String
    ): DeviceMeResponse

    /**
     * Each of the three regenerate calls is a bodyless POST keyed by childDeviceId; they differ
     * only in their path and response type.
     */
    @POST("api/child-devices/{childDeviceId}/pair-code/regenerate")
    suspend fun regenerateChildDevicePairCode(
        @Path("childDeviceId") childDeviceId: Long
    ): ChildDevicePairCodeResponse

    @POST("api/child-devices/{childDeviceId}/token/regenerate")
    suspend fun regenerateChildDeviceToken(
        @Path("childDeviceId") childDeviceId: Long
    ): ChildDeviceTokenResponse

    @POST("api/child-devices/{childDeviceId}/settings-pin/regenerate")
    suspend fun regenerateChildDeviceSettingsPin(
        @Path("childDeviceId") childDeviceId: Long
    ): ChildDeviceSettingsPinResponse

    @DELETE("api/child-devices/{childDeviceId}")
    suspend fun deleteChildDevice(
        @Path("childDeviceId") childDeviceId: Long
    ): Map<String, Any>

    @POST("api/child-devices/register")
    suspend fun registerChildDevice(
        @Body request: RegisterChildDeviceRequest
    ): ChildDeviceResponse

    /**
     * Returns a single LastKnownLocationResponse, while history returns a list of
     * LastLocationResponse.
     */
    @GET("api/locations/last-known/{childDeviceId}")
    suspend fun getLastKnownLocation(
        @Path("childDeviceId") childDeviceId: Long
    ): LastKnownLocationResponse

    /**
     * from and to go out as plain query strings with no parsing, so their format is whatever the
     * caller builds.
     */
    @GET("api/locations/history/{childDeviceId}")
    suspend fun getLocationHistory(
        @Path("childDeviceId") childDeviceId: Long,
        @Query("from") from: String,
        @Query("to") to: String
    ): List<LastLocationResponse>

    /**
     * The disable and enable calls are bodyless PATCH requests that return Unit and differ only in
     * their last path segment.
     */
    @PATCH("api/child-devices/{childDeviceId}/tracking/disable")
    suspend fun disableChildTracking(
        @Path("childDeviceId") childDeviceId: Long
    )

    @PATCH("api/child-devices/{childDeviceId}/tracking/enable")
    suspend fun enableChildTracking(
        @Path("childDeviceId") childDeviceId: Long
    )

    /**
     * Takes the Authorization value from the caller, like the other device calls, and sends the
     * whole batch in one request.
     */
    @POST("api/device/locations/batch")
    suspend fun sendDeviceLocations(
        @Header("Authorization") authorization: String,
        @Body request: DeviceLocationBatchRequest
    ): Map<String, Any>

    // -------------------------
    // Parent devices / parent locations
    // -------------------------

    @POST("api/parent-devices/register")
    suspend fun registerParentDevice(
        @Header("X-Device-UUID") currentDeviceUuid: String,
        @Body request: RegisterParentDeviceRequest
    ): ParentDeviceResponse

    /**
     * The current device UUID travels as an X-Device-UUID header, not in the path.
     */
    @GET("api/families/{familyId}/parent-devices")
    suspend fun getFamilyParentDevices(
        @Path("familyId") familyId: Long,
        @Header("X-Device-UUID") currentDeviceUuid: String
    ): List<ParentDeviceResponse>

    /**
     * Takes the same inputs as getFamilyParentDevices but uses the me sub-path.
     */
    @GET("api/families/{familyId}/parent-devices/me")
    suspend fun getMyParentDevices(
        @Path("familyId") familyId: Long,
        @Header("X-Device-UUID") currentDeviceUuid: String
    ): List<ParentDeviceResponse>

    /**
     * Deactivation and activation mirror each other as bodyless PATCH requests keyed by both ids.
     */
    @PATCH("api/families/{familyId}/parent-devices/{parentDeviceId}/deactivate")
    suspend fun deactivateParentDevice(
        @Path("familyId") familyId: Long,
        @Path("parentDeviceId") parentDeviceId: Long
    ): Map<String, Any>

    @PATCH("api/families/{familyId}/parent-devices/{parentDeviceId}/activate")
    suspend fun activateParentDevice(
        @Path("familyId") familyId: Long,
        @Path("parentDeviceId") parentDeviceId: Long
    ): Map<String, Any>

    @DELETE("api/families/{familyId}/parent-devices/{parentDeviceId}")
    suspend fun deleteParentDevice(
        @Path("familyId") familyId: Long,
        @Path("parentDeviceId") parentDeviceId: Long
    ): Map<String, Any>

    /**
     * The device's identity travels in three headers, not in the body. OkHttp accepts only tab and
     * printable ASCII in header values, so a deviceName with other characters makes the call throw
     * before anything is sent.
     */
    @POST("api/families/{familyId}/parent-locations/batch")
    suspend fun sendParentLocations(
        @Path("familyId") familyId: Long,
        @Header("X-Device-UUID") deviceUuid: String,
        @Header("X-Device-Name") deviceName: String,
        @Header("X-Device-Platform") platform: String,
        @Body request: ParentLocationBatchRequest
    ): Map<String, Any>

    /**
     * Selects the device by the me segment plus the UUID header rather than by a parentDeviceId.
     */
    @GET("api/families/{familyId}/parent-locations/me")
    suspend fun getMyParentLocation(
        @Path("familyId") familyId: Long,
        @Header("X-Device-UUID") currentDeviceUuid: String
    ): ParentLastKnownLocationResponse

    /**
     * Looks up a parent device by its id; no device header is sent.
     */
    @GET("api/families/{familyId}/parent-locations/{parentDeviceId}")
    suspend fun getParentDeviceLocation(
        @Path("familyId") familyId: Long,
        @Path("parentDeviceId") parentDeviceId: Long
    ): ParentLastKnownLocationResponse

    /**
     * from and to follow the same plain-string rule as the child location history.
     */
    @GET("api/families/{familyId}/parent-locations/{parentDeviceId}/history")
    suspend fun getParentLocationHistory(
        @Path("familyId") familyId: Long,
        @Path("parentDeviceId") parentDeviceId: Long,
        @Query("from") from: String,
        @Query("to") to: String
    ): List<ParentLocationHistoryResponse>

    /**
     * Gson builds AndroidAppUpdateResponse without calling its constructor, so a field missing
     * from the JSON keeps the JVM default (0 or null) rather than its Kotlin default.
     */
    @GET("api/app/android/latest")
    suspend fun getLatestAndroidAppUpdate(
        @Query("currentVersionCode") currentVersionCode: Long
    ): AndroidAppUpdateResponse

    /**
     * Returns one FamilyMapSnapshotResponse for the family given in the path.
     */
    @GET("api/families/{familyId}/map-snapshot")
    suspend fun getFamilyMapSnapshot(
        @Path("familyId") familyId: Long
    ): FamilyMapSnapshotResponse
}
