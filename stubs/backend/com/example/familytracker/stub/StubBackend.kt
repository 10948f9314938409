// Stand-in for the app's REST backend (the server behind data/ApiService.kt and
// auth/TokenRefreshApi.kt), which can't be had here. A small working replacement on the JDK's
// HTTP server and Gson: the same paths, methods, headers and JSON field names (the app's own DTO
// classes), with users, tokens, families, members, invites, devices, locations, places and the
// latest app version kept in memory and every answer computed from the requests made so far.
// Tests and runs start it once per JVM on 127.0.0.1 and point AppConfig at the URL that start()
// returns (system property familytracker.backendBaseUrl).
package com.example.familytracker.stub

import com.example.familytracker.data.AcceptInviteRequest
import com.example.familytracker.data.AndroidAppUpdateResponse
import com.example.familytracker.data.AuthResponse
import com.example.familytracker.data.ChildDevicePairCodeResponse
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.ChildDeviceSettingsPinResponse
import com.example.familytracker.data.ChildDeviceTokenResponse
import com.example.familytracker.data.ClaimChildDevicePairCodeRequest
import com.example.familytracker.data.ClaimChildDevicePairCodeResponse
import com.example.familytracker.data.CreateFamilyInviteResponse
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.DeepLinkInviteResponse
import com.example.familytracker.data.DeviceLocationBatchRequest
import com.example.familytracker.data.DeviceMeResponse
import com.example.familytracker.data.FamilyCreationStatusResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.FamilyInviteResponse
import com.example.familytracker.data.FamilyMapChildItemResponse
import com.example.familytracker.data.FamilyMapParentItemResponse
import com.example.familytracker.data.FamilyMapSnapshotResponse
import com.example.familytracker.data.FamilyMemberResponse
import com.example.familytracker.data.FamilyResponse
import com.example.familytracker.data.GeofenceResponse
import com.example.familytracker.data.InviteCreateRequest
import com.example.familytracker.data.LastKnownLocationResponse
import com.example.familytracker.data.LastLocationResponse
import com.example.familytracker.data.LoginRequest
import com.example.familytracker.data.ParentDeviceResponse
import com.example.familytracker.data.ParentLastKnownLocationResponse
import com.example.familytracker.data.ParentLocationBatchRequest
import com.example.familytracker.data.ParentLocationHistoryResponse
import com.example.familytracker.data.RefreshTokenRequest
import com.example.familytracker.data.RegisterChildDeviceRequest
import com.example.familytracker.data.RegisterParentDeviceRequest
import com.example.familytracker.data.RegisterRequest
import com.example.familytracker.data.UpdateFamilyNameRequest
import com.example.familytracker.data.UpdateGeofenceRequest
import com.example.familytracker.data.UpdateMemberNicknameRequest
import com.example.familytracker.data.UpdateMemberPermissionsRequest
import com.example.familytracker.data.UpdateMemberRoleRequest
import com.example.familytracker.data.UpdateMemberSettingsRequest
import com.example.familytracker.data.VerifyDeviceSettingsPinRequest
import com.example.familytracker.data.VerifyDeviceSettingsPinResponse
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.Executors

object StubBackend {
    const val OWNER = "OWNER"

    /** The 16 permission keys of ui/AccessTerminology.kt; an owner always has all of them. */
    val ALL_PERMISSIONS: List<String> = listOf(
        "VIEW_CHILD_LOCATION", "VIEW_CHILD_HISTORY", "VIEW_GEOFENCES", "MANAGE_GEOFENCES",
        "RECEIVE_ALERTS", "VIEW_PARENT_LOCATIONS", "SHARE_OWN_LOCATION", "MANAGE_MEMBER_PERMISSIONS",
        "INVITE_MEMBERS", "REMOVE_MEMBERS", "PAIR_CHILD_DEVICE", "REMOVE_CHILD_DEVICE",
        "DISABLE_CHILD_TRACKING", "ENABLE_CHILD_TRACKING", "VIEW_AUDIT_LOG", "EXPORT_DATA",
    )

    /** Permissions a member starts with in each role that an invite may give (roleDescription's wording). */
    val ROLE_PERMISSIONS: Map<String, Set<String>> = mapOf(
        "PARENT_FULL" to setOf(
            "VIEW_CHILD_LOCATION", "VIEW_CHILD_HISTORY", "VIEW_GEOFENCES", "MANAGE_GEOFENCES",
            "RECEIVE_ALERTS", "VIEW_PARENT_LOCATIONS", "SHARE_OWN_LOCATION", "INVITE_MEMBERS",
            "PAIR_CHILD_DEVICE", "DISABLE_CHILD_TRACKING", "ENABLE_CHILD_TRACKING",
        ),
        "PARENT_LIMITED" to setOf("VIEW_CHILD_LOCATION", "VIEW_GEOFENCES", "RECEIVE_ALERTS", "SHARE_OWN_LOCATION"),
        "VIEWER" to setOf("VIEW_CHILD_LOCATION", "VIEW_GEOFENCES"),
    )

    const val DEFAULT_ACCESS_TOKEN_LIFETIME_MILLIS: Long = 15 * 60 * 1000L

    /** Lifetime given to each access token when it is issued. */
    @Volatile var accessTokenLifetimeMillis: Long = DEFAULT_ACCESS_TOKEN_LIFETIME_MILLIS

    /** Creation-status rule: a user who already owns this many families may not create another. */
    @Volatile var maxOwnedFamilies: Int = 3

    private val PAIR_CODE_LIFETIME: Duration = Duration.ofMinutes(10)
    private val PAIR_CODE_REFRESH_AFTER: Duration = Duration.ofMinutes(1)
    private val INVITE_LIFETIME: Duration = Duration.ofDays(7)

    // ---- state (guarded by lock) ----

    private class User(
        val id: Long, val email: String, val password: String, val displayName: String?,
        /** Registration takes no phone and nothing here verifies an email. */
        val phone: String? = null, val verified: Boolean = false,
    )
    private class Session(val userId: Long, val expiresAtMillis: Long)
    private class Family(val id: Long, var name: String, val ownerUserId: Long)
    private class Member(val id: Long, val familyId: Long, val userId: Long, var role: String, var permissions: Set<String>) {
        var nickname: String? = null
        var sharing = false
        var pushAlerts = true
    }
    private class Invite(
        val id: Long, val familyId: Long, val inviterUserId: Long, val email: String?, val role: String,
        val token: String, val createdAt: Instant, val expiresAt: Instant,
    ) {
        var accepted = false
        var declined = false
    }
    private class Loc(
        val latitude: Double, val longitude: Double, val accuracy: Double?, val batteryLevel: Int?,
        val recordedAt: Instant, val updatedAt: Instant,
    )
    private class ChildDevice(val id: Long, val familyId: Long, val childName: String, val deviceUuid: String, val platform: String) {
        var trackingEnabled = true
        var disabledByMemberId: Long? = null
        var disabledAt: Instant? = null
        var token: String? = null
        var tokenCreatedAt: Instant? = null
        var pairCode: String? = null
        var pairCodeExpiresAt: Instant? = null
        var pairCodeNextRefreshAt: Instant? = null
        var settingsPin: String = ""
        val locations = mutableListOf<Loc>()
    }
    private class ParentDevice(
        val id: Long, val familyId: Long, val memberId: Long, val deviceUuid: String,
        var deviceName: String, var platform: String, val createdAt: Instant,
    ) {
        var active = true
        var lastSeenAt: Instant = createdAt
        val locations = mutableListOf<Loc>()
    }
    private class Place(
        val id: Long, val familyId: Long, var name: String, var latitude: Double, var longitude: Double,
        var radiusMeters: Double, var allowedMemberIds: List<Long>,
    )
    private class Release(
        val versionCode: Long, val versionName: String, val minSupportedVersionCode: Long,
        val downloadUrl: String, val changelogUrl: String, val changelog: List<String>,
    )

    private val lock = Any()
    private var nextId = 1L
    private val users = linkedMapOf<Long, User>()
    private val accessTokens = hashMapOf<String, Session>()
    private val refreshTokens = hashMapOf<String, Long>()
    private val families = linkedMapOf<Long, Family>()
    private val members = mutableListOf<Member>()
    private val invites = mutableListOf<Invite>()
    private val children = mutableListOf<ChildDevice>()
    private val parentDevices = mutableListOf<ParentDevice>()
    private val places = mutableListOf<Place>()
    private var release: Release? = null

    private val gson = Gson()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    // ---- public API for tests and runs ----

    /** Starts the server once per JVM on a free port of 127.0.0.1 and returns its base URL, "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            start()
        }
        server = running
        return "http://127.0.0.1:${running.address.port}/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets every user, token, family, device, place and release; settings go back to their defaults. */
    fun reset(): Unit = synchronized(lock) {
        users.clear(); accessTokens.clear(); refreshTokens.clear(); families.clear(); members.clear()
        invites.clear(); children.clear(); parentDevices.clear(); places.clear(); release = null
        accessTokenLifetimeMillis = DEFAULT_ACCESS_TOKEN_LIFETIME_MILLIS
        maxOwnedFamilies = 3
    }

    /** Makes every access token issued so far invalid; refresh tokens keep working. */
    fun expireAccessTokens(): Unit = synchronized(lock) { accessTokens.clear() }

    /** Makes every refresh token issued so far unknown, so the next refresh is refused. */
    fun revokeRefreshTokens(): Unit = synchronized(lock) { refreshTokens.clear() }

    /** Puts a place (geofence) into a family and returns its id. */
    fun addPlace(
        familyId: Long, name: String, latitude: Double, longitude: Double,
        radiusMeters: Double = 100.0, allowedMemberIds: List<Long> = emptyList(),
    ): Long = synchronized(lock) {
        family(familyId)
        Place(newId(), familyId, name, latitude, longitude, radiusMeters, allowedMemberIds).also { places += it }.id
    }

    /** Publishes the latest Android version; a client below minSupportedVersionCode is told it is required. */
    fun publishAndroidApp(
        versionCode: Long, versionName: String, minSupportedVersionCode: Long = 0,
        downloadUrl: String = "", changelogUrl: String = "", changelog: List<String> = emptyList(),
    ): Unit = synchronized(lock) {
        release = Release(versionCode, versionName, minSupportedVersionCode, downloadUrl, changelogUrl, changelog)
    }

    /** The member id of a user (by email) in a family, for tests that set up places; null if none. */
    fun memberIdOf(familyId: Long, email: String): Long? = synchronized(lock) {
        val user = users.values.firstOrNull { it.email == email.trim().lowercase() } ?: return null
        members.firstOrNull { it.familyId == familyId && it.userId == user.id }?.id
    }

    // ---- HTTP plumbing ----

    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod.uppercase()
        val path: List<String> = exchange.requestURI.rawPath.trim('/').split('/').map { decode(it) }
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate { part -> decode(part.substringBefore('=')) to decode(part.substringAfter('=', "")) }
        val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        var ids: List<Long> = emptyList()

        /** Matches "api/families/#/members/#", where # stands for a numeric id collected in ids. */
        fun on(m: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            if (m != method || parts.size != path.size) return false
            val found = mutableListOf<Long>()
            for (i in parts.indices) {
                if (parts[i] == "#") found += path[i].toLongOrNull() ?: return false
                else if (parts[i] != path[i]) return false
            }
            ids = found
            return true
        }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun queryParam(name: String): String = query[name] ?: throw HttpError(400, "Не передан параметр $name")

        private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val result: Any? = try {
            val call = Call(exchange)
            synchronized(lock) { route(call) }
        } catch (e: HttpError) {
            status = e.status
            mapOf("message" to e.message)
        } catch (e: JsonParseException) {
            status = 400
            mapOf("message" to "Неверный JSON: ${e.message}")
        } catch (e: Exception) {
            status = 500
            mapOf("message" to (e.message ?: e.javaClass.simpleName))
        }
        val bytes = (if (result == null || result == Unit) "{}" else gson.toJson(result)).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private inline fun <reified T> Call.read(): T =
        gson.fromJson(body.ifBlank { "{}" }, T::class.java) ?: throw HttpError(400, "Пустое тело запроса")

    /** Gson leaves absent fields null even where the DTO says non-null; this checks them. */
    private fun <T> need(value: T?, name: String): T = value ?: throw HttpError(400, "Не передано поле $name")

    private fun route(c: Call): Any? = when {
        // ---- accounts ----
        c.on("POST", "api/auth/register") -> register(c.read())
        c.on("POST", "api/auth/login") -> login(c.read())
        c.on("POST", "api/auth/refresh") -> refresh(c.read())

        // ---- families ----
        c.on("GET", "api/families/my") -> user(c).let { u ->
            families.values.filter { f -> memberOrNull(f.id, u) != null }.map { FamilyResponse(it.id, it.name) }
        }
        c.on("GET", "api/families/creation-status") -> creationStatus(user(c))
        c.on("POST", "api/families") -> createFamily(user(c), c.read())
        c.on("GET", "api/families/#") -> user(c).let { u -> details(member(c.ids[0], u)) }
        c.on("PUT", "api/families/#/name") -> renameFamily(user(c), c.ids[0], c.read())
        c.on("POST", "api/families/#/leave") -> leaveFamily(user(c), c.ids[0])
        c.on("DELETE", "api/families/#") -> deleteFamily(user(c), c.ids[0])

        // ---- members ----
        c.on("GET", "api/families/#/members") -> user(c).let { u ->
            member(c.ids[0], u)
            members.filter { it.familyId == c.ids[0] }.map { memberResponse(it) }
        }
        c.on("PUT", "api/families/#/members/me/settings") -> updateMySettings(user(c), c.ids[0], c.read())
        c.on("PUT", "api/families/#/members/#/role") -> updateRole(user(c), c.ids[0], c.ids[1], c.read())
        c.on("PUT", "api/families/#/members/#/nickname") -> updateNickname(user(c), c.ids[0], c.ids[1], c.read())
        c.on("PUT", "api/families/#/members/#/permissions") -> updatePermissions(user(c), c.ids[0], c.ids[1], c.read())
        c.on("DELETE", "api/families/#/members/#") -> deleteMember(user(c), c.ids[0], c.ids[1])
        c.on("PUT", "api/geofences/#") -> updatePlace(user(c), c.ids[0], c.read())

        // ---- invites ----
        c.on("POST", "api/families/#/invites") -> createInvite(user(c), c.ids[0], c.read())
        c.on("GET", "api/family-invites/preview") -> user(c).let { previewInvite(inviteByToken(c.queryParam("token"))) }
        c.on("POST", "api/family-invites/accept") -> user(c).let { u ->
            acceptInvite(u, inviteByToken(need(c.read<AcceptInviteRequest>().token, "token"))); Unit
        }
        c.on("GET", "api/family-invites/my") -> user(c).let { u ->
            invites.filter { it.email == u.email && isValid(it) }.map { inviteResponse(it) }
        }
        c.on("POST", "api/family-invites/#/accept") -> user(c).let { u -> acceptInvite(u, inviteById(c.ids[0])) }
        c.on("POST", "api/family-invites/#/decline") -> declineInvite(user(c), inviteById(c.ids[0]))

        // ---- child devices ----
        c.on("POST", "api/child-devices/register") -> registerChild(user(c), c.read())
        c.on("GET", "api/child-devices/family/#") -> user(c).let { u ->
            val m = member(c.ids[0], u)
            children.filter { it.familyId == m.familyId }.map { childResponse(it, secrets = m.can("PAIR_CHILD_DEVICE")) }
        }
        c.on("POST", "api/device-pair/claim") -> claimPairCode(c.read())
        c.on("GET", "api/device/me") -> device(c).let { DeviceMeResponse(it.id, it.familyId, it.childName, it.token != null, it.trackingEnabled) }
        c.on("POST", "api/device/settings-pin/verify") -> device(c).let { d ->
            VerifyDeviceSettingsPinResponse(need(c.read<VerifyDeviceSettingsPinRequest>().pin, "pin") == d.settingsPin)
        }
        c.on("POST", "api/device/locations/batch") -> deviceLocations(device(c), c.read())
        c.on("POST", "api/child-devices/#/pair-code/regenerate") -> childFor(c, "PAIR_CHILD_DEVICE").let { d ->
            newPairCode(d)
            ChildDevicePairCodeResponse(d.id, d.pairCode!!, d.pairCodeExpiresAt?.toString(), d.pairCodeNextRefreshAt?.toString())
        }
        c.on("POST", "api/child-devices/#/token/regenerate") -> childFor(c, "PAIR_CHILD_DEVICE").let { d ->
            newDeviceToken(d)
            ChildDeviceTokenResponse(d.id, d.token!!, d.tokenCreatedAt?.toString())
        }
        c.on("POST", "api/child-devices/#/settings-pin/regenerate") -> childFor(c, "PAIR_CHILD_DEVICE").let { d ->
            d.settingsPin = digits(4)
            ChildDeviceSettingsPinResponse(d.id, d.settingsPin)
        }
        c.on("DELETE", "api/child-devices/#") -> childFor(c, "REMOVE_CHILD_DEVICE").let { d ->
            children.remove(d)
            mapOf("childDeviceId" to d.id, "deleted" to true)
        }
        c.on("PATCH", "api/child-devices/#/tracking/disable") -> childFor(c, "DISABLE_CHILD_TRACKING").let { d ->
            d.trackingEnabled = false
            d.disabledByMemberId = member(d.familyId, user(c)).id
            d.disabledAt = Instant.now()
            Unit
        }
        c.on("PATCH", "api/child-devices/#/tracking/enable") -> childFor(c, "ENABLE_CHILD_TRACKING").let { d ->
            d.trackingEnabled = true
            d.disabledByMemberId = null
            d.disabledAt = null
            Unit
        }
        c.on("GET", "api/locations/last-known/#") -> childFor(c, "VIEW_CHILD_LOCATION").let { d ->
            val loc = d.locations.maxByOrNull { it.recordedAt }
            LastKnownLocationResponse(
                d.id, d.childName, loc?.latitude, loc?.longitude, loc?.accuracy, loc?.batteryLevel,
                loc?.recordedAt?.toString(), loc?.updatedAt?.toString(),
            )
        }
        c.on("GET", "api/locations/history/#") -> childFor(c, "VIEW_CHILD_HISTORY").let { d ->
            between(d.locations, c).map {
                LastLocationResponse(d.id, d.childName, it.latitude, it.longitude, it.accuracy, it.batteryLevel, it.recordedAt.toString())
            }
        }

        // ---- parent devices and their locations ----
        c.on("POST", "api/parent-devices/register") -> user(c).let { u ->
            val body = c.read<RegisterParentDeviceRequest>()
            val m = member(body.familyId, u)
            val uuid = c.header("X-Device-UUID") ?: need(body.deviceUuid, "deviceUuid")
            val d = upsertParentDevice(m, uuid, need(body.deviceName, "deviceName"), need(body.platform, "platform"))
            parentResponse(d, u, uuid)
        }
        c.on("GET", "api/families/#/parent-devices") -> user(c).let { u ->
            member(c.ids[0], u)
            parentDevices.filter { it.familyId == c.ids[0] }.map { parentResponse(it, u, c.header("X-Device-UUID")) }
        }
        c.on("GET", "api/families/#/parent-devices/me") -> user(c).let { u ->
            val m = member(c.ids[0], u)
            parentDevices.filter { it.memberId == m.id }.map { parentResponse(it, u, c.header("X-Device-UUID")) }
        }
        c.on("PATCH", "api/families/#/parent-devices/#/deactivate") -> ownParentDevice(c).let { d ->
            d.active = false
            mapOf("parentDeviceId" to d.id, "active" to d.active)
        }
        c.on("PATCH", "api/families/#/parent-devices/#/activate") -> ownParentDevice(c).let { d ->
            d.active = true
            mapOf("parentDeviceId" to d.id, "active" to d.active)
        }
        c.on("DELETE", "api/families/#/parent-devices/#") -> ownParentDevice(c).let { d ->
            parentDevices.remove(d)
            mapOf("parentDeviceId" to d.id, "deleted" to true)
        }
        c.on("POST", "api/families/#/parent-locations/batch") -> parentLocations(user(c), c)
        c.on("GET", "api/families/#/parent-locations/me") -> user(c).let { u ->
            val m = member(c.ids[0], u)
            val uuid = c.header("X-Device-UUID") ?: throw HttpError(400, "Не передан X-Device-UUID")
            val d = parentDevices.firstOrNull { it.memberId == m.id && it.deviceUuid == uuid }
                ?: throw HttpError(404, "Устройство не зарегистрировано")
            parentLocation(d)
        }
        c.on("GET", "api/families/#/parent-locations/#") -> parentLocation(visibleParentDevice(c))
        c.on("GET", "api/families/#/parent-locations/#/history") -> visibleParentDevice(c).let { d ->
            val m = members.first { it.id == d.memberId }
            val u = users.getValue(m.userId)
            between(d.locations, c).map {
                ParentLocationHistoryResponse(
                    d.id, m.id, u.email, m.nickname, u.displayName, d.deviceUuid, d.deviceName, d.platform,
                    it.latitude, it.longitude, it.accuracy, it.batteryLevel, it.recordedAt.toString(),
                )
            }
        }

        // ---- map and app version ----
        c.on("GET", "api/families/#/map-snapshot") -> mapSnapshot(member(c.ids[0], user(c)))
        c.on("GET", "api/app/android/latest") -> latestApp(
            c.queryParam("currentVersionCode").toLongOrNull() ?: throw HttpError(400, "currentVersionCode должен быть числом")
        )

        else -> throw HttpError(404, "Нет такого адреса: ${c.method} /${c.path.joinToString("/")}")
    }

    // ---- accounts ----

    private fun register(body: RegisterRequest): AuthResponse {
        val email = need(body.email, "email").trim().lowercase()
        val password = need(body.password, "password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "Введите email и пароль")
        if (users.values.any { it.email == email }) throw HttpError(409, "Пользователь с таким email уже существует")
        val user = User(newId(), email, password, body.displayName?.trim()?.takeIf { it.isNotEmpty() })
        users[user.id] = user
        return issueTokens(user.id)
    }

    private fun login(body: LoginRequest): AuthResponse {
        val email = need(body.email, "email").trim().lowercase()
        val user = users.values.firstOrNull { it.email == email && it.password == body.password }
            ?: throw HttpError(401, "Неверный email или пароль")
        return issueTokens(user.id)
    }

    private fun refresh(body: RefreshTokenRequest): AuthResponse {
        // A refresh token is good for one use: it is removed here and a new pair is issued.
        val userId = refreshTokens.remove(need(body.refreshToken, "refreshToken"))
            ?: throw HttpError(401, "Недействительный refresh-токен")
        return issueTokens(userId)
    }

    private fun issueTokens(userId: Long): AuthResponse {
        val access = "at-" + secret()
        val refresh = "rt-" + secret()
        accessTokens[access] = Session(userId, System.currentTimeMillis() + accessTokenLifetimeMillis)
        refreshTokens[refresh] = userId
        return AuthResponse(access, refresh)
    }

    private fun user(c: Call): User {
        val token = c.header("Authorization")?.removePrefix("Bearer")?.trim()
        val session = token?.let { accessTokens[it] } ?: throw HttpError(401, "Требуется вход")
        if (System.currentTimeMillis() >= session.expiresAtMillis) {
            accessTokens.remove(token)
            throw HttpError(401, "Токен доступа истёк")
        }
        return users[session.userId] ?: throw HttpError(401, "Пользователь не найден")
    }

    // ---- families and members ----

    private fun Member.can(permission: String) = role == OWNER || permission in permissions
    private fun Member.require(permission: String) {
        if (!can(permission)) throw HttpError(403, "Недостаточно прав")
    }
    private fun Member.effectivePermissions(): Set<String> =
        ALL_PERMISSIONS.filter { role == OWNER || it in permissions }.toSet()

    private fun family(id: Long) = families[id] ?: throw HttpError(404, "Семья не найдена")
    private fun memberOrNull(familyId: Long, u: User) = members.firstOrNull { it.familyId == familyId && it.userId == u.id }
    private fun member(familyId: Long, u: User): Member {
        family(familyId)
        return memberOrNull(familyId, u) ?: throw HttpError(403, "Вы не участник этой семьи")
    }
    private fun otherMember(familyId: Long, memberId: Long) =
        members.firstOrNull { it.familyId == familyId && it.id == memberId } ?: throw HttpError(404, "Участник не найден")
    private fun shownName(u: User) = u.displayName ?: u.email

    private fun creationStatus(u: User): FamilyCreationStatusResponse {
        val owned = families.values.count { it.ownerUserId == u.id }
        return if (owned >= maxOwnedFamilies) {
            FamilyCreationStatusResponse(
                true,
                "Можно быть владельцем не более $maxOwnedFamilies семей. Удалите одну из своих семей, чтобы создать новую.",
            )
        } else {
            FamilyCreationStatusResponse(false, null)
        }
    }

    private fun createFamily(u: User, body: CreateFamilyRequest): FamilyResponse {
        val name = need(body.name, "name").trim()
        if (name.isEmpty()) throw HttpError(400, "Введите название семьи")
        creationStatus(u).takeIf { it.locked }?.let { throw HttpError(409, it.message ?: "Создание семьи недоступно") }
        val f = Family(newId(), name, u.id)
        families[f.id] = f
        members += Member(newId(), f.id, u.id, OWNER, ALL_PERMISSIONS.toSet())
        return FamilyResponse(f.id, f.name)
    }

    private fun details(m: Member): FamilyDetailsResponse {
        val f = family(m.familyId)
        val u = users.getValue(m.userId)
        return FamilyDetailsResponse(
            f.id, f.name, m.id, u.email, m.nickname, u.displayName, m.role, m.effectivePermissions(),
            m.sharing, m.pushAlerts, places.filter { it.familyId == f.id }.map { placeResponse(it) },
        )
    }

    private fun renameFamily(u: User, familyId: Long, body: UpdateFamilyNameRequest): FamilyDetailsResponse {
        val m = member(familyId, u)
        if (m.role != OWNER) throw HttpError(403, "Переименовать семью может только владелец")
        val name = need(body.name, "name").trim()
        if (name.isEmpty()) throw HttpError(400, "Введите название семьи")
        family(familyId).name = name
        return details(m)
    }

    private fun leaveFamily(u: User, familyId: Long): Map<String, Any> {
        val m = member(familyId, u)
        if (m.role == OWNER) throw HttpError(409, "Владелец не может покинуть семью, её можно только удалить")
        removeMember(m)
        return mapOf("familyId" to familyId, "left" to true)
    }

    private fun deleteFamily(u: User, familyId: Long): Map<String, Any> {
        if (member(familyId, u).role != OWNER) throw HttpError(403, "Удалить семью может только владелец")
        families.remove(familyId)
        members.removeAll { it.familyId == familyId }
        invites.removeAll { it.familyId == familyId }
        children.removeAll { it.familyId == familyId }
        parentDevices.removeAll { it.familyId == familyId }
        places.removeAll { it.familyId == familyId }
        return mapOf("familyId" to familyId, "deleted" to true)
    }

    private fun removeMember(m: Member) {
        members.remove(m)
        parentDevices.removeAll { it.memberId == m.id }
        places.filter { m.id in it.allowedMemberIds }.forEach { p -> p.allowedMemberIds = p.allowedMemberIds - m.id }
    }

    private fun memberResponse(m: Member): FamilyMemberResponse {
        val u = users.getValue(m.userId)
        return FamilyMemberResponse(
            m.id, u.id, u.email, u.phone, u.verified, m.nickname, u.displayName, m.role, m.effectivePermissions(), m.sharing,
            m.pushAlerts,
            places.filter { it.familyId == m.familyId && m.id in it.allowedMemberIds }.map { it.id },
        )
    }

    private fun updateMySettings(u: User, familyId: Long, body: UpdateMemberSettingsRequest): Map<String, Any> {
        val m = member(familyId, u)
        body.parentLocationSharingEnabled?.let { enabled ->
            if (enabled) m.require("SHARE_OWN_LOCATION")
            m.sharing = enabled
        }
        body.receivePushAlerts?.let { m.pushAlerts = it }
        return mapOf("memberId" to m.id, "parentLocationSharingEnabled" to m.sharing, "receivePushAlerts" to m.pushAlerts)
    }

    private fun updateRole(u: User, familyId: Long, memberId: Long, body: UpdateMemberRoleRequest): Map<String, Any> {
        member(familyId, u).require("MANAGE_MEMBER_PERMISSIONS")
        val target = otherMember(familyId, memberId)
        val role = need(body.role, "role")
        if (target.role == OWNER) {
            if (role != OWNER) throw HttpError(409, "Роль владельца нельзя изменить")
        } else {
            if (role !in ROLE_PERMISSIONS) throw HttpError(400, "Недопустимая роль: $role")
            target.role = role
        }
        return mapOf("memberId" to target.id, "role" to target.role)
    }

    private fun updateNickname(u: User, familyId: Long, memberId: Long, body: UpdateMemberNicknameRequest): FamilyMemberResponse {
        val me = member(familyId, u)
        val target = otherMember(familyId, memberId)
        if (target.id != me.id) me.require("MANAGE_MEMBER_PERMISSIONS")
        target.nickname = body.nickname?.trim()?.takeIf { it.isNotEmpty() }
        return memberResponse(target)
    }

    private fun updatePermissions(u: User, familyId: Long, memberId: Long, body: UpdateMemberPermissionsRequest): Map<String, Any> {
        member(familyId, u).require("MANAGE_MEMBER_PERMISSIONS")
        val target = otherMember(familyId, memberId)
        val wanted = need(body.allowedPermissions, "allowedPermissions")
        wanted.firstOrNull { it !in ALL_PERMISSIONS }?.let { throw HttpError(400, "Неизвестное разрешение: $it") }
        // An owner keeps every permission whatever is sent.
        if (target.role != OWNER) target.permissions = wanted.toSet()
        return mapOf("memberId" to target.id, "permissions" to target.effectivePermissions())
    }

    private fun deleteMember(u: User, familyId: Long, memberId: Long): Map<String, Any> {
        member(familyId, u).require("REMOVE_MEMBERS")
        val target = otherMember(familyId, memberId)
        if (target.role == OWNER) throw HttpError(409, "Владельца нельзя удалить из семьи")
        removeMember(target)
        return mapOf("memberId" to target.id, "deleted" to true)
    }

    // ---- places ----

    private fun placeResponse(p: Place) = GeofenceResponse(p.id, p.name, p.latitude, p.longitude, p.radiusMeters, p.allowedMemberIds)

    private fun updatePlace(u: User, placeId: Long, body: UpdateGeofenceRequest): GeofenceResponse {
        val p = places.firstOrNull { it.id == placeId } ?: throw HttpError(404, "Место не найдено")
        member(p.familyId, u).require("MANAGE_GEOFENCES")
        val name = need(body.name, "name").trim()
        val allowed = need(body.allowedMemberIds, "allowedMemberIds").distinct()
        if (name.isEmpty()) throw HttpError(400, "Введите название места")
        if (body.radiusMeters <= 0) throw HttpError(400, "Радиус должен быть больше нуля")
        allowed.firstOrNull { id -> members.none { it.familyId == p.familyId && it.id == id } }
            ?.let { throw HttpError(400, "Участник $it не состоит в семье") }
        p.name = name
        p.latitude = body.latitude
        p.longitude = body.longitude
        p.radiusMeters = body.radiusMeters
        p.allowedMemberIds = allowed
        return placeResponse(p)
    }

    // ---- invites ----

    private fun isValid(i: Invite) = !i.accepted && !i.declined && Instant.now().isBefore(i.expiresAt) && families.containsKey(i.familyId)

    private fun createInvite(u: User, familyId: Long, body: InviteCreateRequest): CreateFamilyInviteResponse {
        member(familyId, u).require("INVITE_MEMBERS")
        val role = need(body.role, "role")
        val permissions = ROLE_PERMISSIONS[role] ?: throw HttpError(400, "Недопустимая роль для приглашения: $role")
        val email = body.email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        if (email != null && members.any { it.familyId == familyId && users.getValue(it.userId).email == email }) {
            throw HttpError(409, "Этот пользователь уже в семье")
        }
        val now = Instant.now()
        val invite = Invite(newId(), familyId, u.id, email, role, secret(), now, now.plus(INVITE_LIFETIME))
        invites += invite
        return CreateFamilyInviteResponse(
            invite.id, email.orEmpty(), invite.token, role, permissions, invite.expiresAt.toString(),
            family(familyId).name, shownName(u),
        )
    }

    private fun inviteByToken(token: String) = invites.firstOrNull { it.token == token } ?: throw HttpError(404, "Приглашение не найдено")
    private fun inviteById(id: Long) = invites.firstOrNull { it.id == id } ?: throw HttpError(404, "Приглашение не найдено")
    private fun inviter(i: Invite) = users[i.inviterUserId]?.let { shownName(it) }

    private fun previewInvite(i: Invite) = DeepLinkInviteResponse(
        i.familyId, families[i.familyId]?.name, inviter(i), i.role, i.email.orEmpty(), isValid(i),
        i.expiresAt.toString(), ROLE_PERMISSIONS.getValue(i.role),
    )

    private fun inviteResponse(i: Invite) = FamilyInviteResponse(
        i.id, i.familyId, i.email.orEmpty(), i.role, ROLE_PERMISSIONS.getValue(i.role), i.accepted,
        i.expiresAt.toString(), i.createdAt.toString(), families[i.familyId]?.name, inviter(i),
    )

    private fun acceptInvite(u: User, i: Invite): FamilyMemberResponse {
        if (!isValid(i)) throw HttpError(409, "Приглашение недействительно")
        if (i.email != null && i.email != u.email) throw HttpError(403, "Приглашение выдано на другой email")
        if (memberOrNull(i.familyId, u) != null) throw HttpError(409, "Вы уже состоите в этой семье")
        val m = Member(newId(), i.familyId, u.id, i.role, ROLE_PERMISSIONS.getValue(i.role))
        members += m
        i.accepted = true
        return memberResponse(m)
    }

    private fun declineInvite(u: User, i: Invite): Map<String, Any> {
        if (i.email != u.email) throw HttpError(403, "Приглашение выдано на другой email")
        if (!isValid(i)) throw HttpError(409, "Приглашение недействительно")
        i.declined = true
        return mapOf("inviteId" to i.id, "declined" to true)
    }

    // ---- child devices ----

    private fun childResponse(d: ChildDevice, secrets: Boolean) = ChildDeviceResponse(
        d.id, d.familyId, d.childName, d.deviceUuid, d.platform, d.token != null, d.trackingEnabled,
        d.disabledByMemberId, d.disabledAt?.toString(), null, d.tokenCreatedAt?.toString(),
        d.pairCode.takeIf { secrets }, d.pairCodeExpiresAt?.toString(), d.pairCodeNextRefreshAt?.toString(),
        d.settingsPin.takeIf { secrets },
    )

    /** The child device of the path's id, when the caller is in its family and has the permission. */
    private fun childFor(c: Call, permission: String): ChildDevice {
        val d = children.firstOrNull { it.id == c.ids[0] } ?: throw HttpError(404, "Устройство ребёнка не найдено")
        member(d.familyId, user(c)).require(permission)
        return d
    }

    private fun registerChild(u: User, body: RegisterChildDeviceRequest): ChildDeviceResponse {
        member(body.familyId, u).require("PAIR_CHILD_DEVICE")
        val name = need(body.childName, "childName").trim()
        if (name.isEmpty()) throw HttpError(400, "Введите имя ребёнка")
        val d = ChildDevice(newId(), body.familyId, name, need(body.deviceUuid, "deviceUuid"), need(body.platform, "platform"))
        d.settingsPin = digits(4)
        newPairCode(d)
        children += d
        return childResponse(d, secrets = true)
    }

    private fun newPairCode(d: ChildDevice) {
        val now = Instant.now()
        var code = digits(6)
        while (children.any { it !== d && it.pairCode == code }) code = digits(6)
        d.pairCode = code
        d.pairCodeExpiresAt = now.plus(PAIR_CODE_LIFETIME)
        d.pairCodeNextRefreshAt = now.plus(PAIR_CODE_REFRESH_AFTER)
    }

    private fun newDeviceToken(d: ChildDevice) {
        d.token = "dt-" + secret()
        d.tokenCreatedAt = Instant.now()
    }

    private fun claimPairCode(body: ClaimChildDevicePairCodeRequest): ClaimChildDevicePairCodeResponse {
        val code = need(body.code, "code")
        val d = children.firstOrNull { it.pairCode == code && Instant.now().isBefore(it.pairCodeExpiresAt) }
            ?: throw HttpError(404, "Код не найден или истёк")
        newDeviceToken(d)
        d.pairCode = null
        d.pairCodeExpiresAt = null
        d.pairCodeNextRefreshAt = null
        return ClaimChildDevicePairCodeResponse(d.token!!, d.id, d.familyId, d.childName, d.settingsPin)
    }

    private fun device(c: Call): ChildDevice {
        val token = c.header("Authorization")?.removePrefix("Bearer")?.trim()
        return children.firstOrNull { it.token != null && it.token == token }
            ?: throw HttpError(401, "Недействительный токен устройства")
    }

    private fun deviceLocations(d: ChildDevice, body: DeviceLocationBatchRequest): Map<String, Any> {
        val items = need(body.items, "items")
        // Points sent while tracking is off are not kept.
        if (d.trackingEnabled) {
            val now = Instant.now()
            items.forEach { d.locations += Loc(it.latitude, it.longitude, it.accuracy, it.batteryLevel, time(need(it.recordedAt, "recordedAt")), now) }
        }
        return mapOf("accepted" to (if (d.trackingEnabled) items.size else 0), "trackingEnabled" to d.trackingEnabled)
    }

    // ---- parent devices ----

    private fun upsertParentDevice(m: Member, uuid: String, name: String, platform: String): ParentDevice {
        val d = parentDevices.firstOrNull { it.memberId == m.id && it.deviceUuid == uuid }
            ?: ParentDevice(newId(), m.familyId, m.id, uuid, name, platform, Instant.now()).also { parentDevices += it }
        d.deviceName = name
        d.platform = platform
        d.lastSeenAt = Instant.now()
        return d
    }

    private fun parentResponse(d: ParentDevice, caller: User, currentUuid: String?): ParentDeviceResponse {
        val m = members.first { it.id == d.memberId }
        val u = users.getValue(m.userId)
        return ParentDeviceResponse(
            d.id, m.id, u.id, u.email, m.nickname, u.displayName, m.role, d.deviceUuid, d.deviceName, d.platform,
            d.active, u.id == caller.id && d.deviceUuid == currentUuid, d.lastSeenAt.toString(), d.createdAt.toString(),
        )
    }

    private fun parentDeviceIn(c: Call): Pair<Member, ParentDevice> {
        val me = member(c.ids[0], user(c))
        val d = parentDevices.firstOrNull { it.familyId == c.ids[0] && it.id == c.ids[1] } ?: throw HttpError(404, "Устройство не найдено")
        return me to d
    }

    /** A device its own member, or the owner, may switch and delete. */
    private fun ownParentDevice(c: Call): ParentDevice {
        val (me, d) = parentDeviceIn(c)
        if (d.memberId != me.id && me.role != OWNER) throw HttpError(403, "Это устройство другого участника")
        return d
    }

    private fun visibleParentDevice(c: Call): ParentDevice {
        val (me, d) = parentDeviceIn(c)
        if (d.memberId != me.id) me.require("VIEW_PARENT_LOCATIONS")
        return d
    }

    private fun parentLocations(u: User, c: Call): Map<String, Any> {
        val m = member(c.ids[0], u)
        m.require("SHARE_OWN_LOCATION")
        val uuid = c.header("X-Device-UUID") ?: throw HttpError(400, "Не передан X-Device-UUID")
        val d = upsertParentDevice(m, uuid, c.header("X-Device-Name") ?: "", c.header("X-Device-Platform") ?: "")
        val items = need(c.read<ParentLocationBatchRequest>().items, "items")
        // Kept only from an active device of a member who shares the location.
        val keep = d.active && m.sharing
        if (keep) {
            val now = Instant.now()
            items.forEach { d.locations += Loc(it.latitude, it.longitude, it.accuracy, it.batteryLevel, time(need(it.recordedAt, "recordedAt")), now) }
        }
        return mapOf("parentDeviceId" to d.id, "accepted" to (if (keep) items.size else 0))
    }

    private fun parentLocation(d: ParentDevice): ParentLastKnownLocationResponse {
        val m = members.first { it.id == d.memberId }
        val u = users.getValue(m.userId)
        val loc = d.locations.maxByOrNull { it.recordedAt }
        return ParentLastKnownLocationResponse(
            d.id, m.id, u.email, m.nickname, u.displayName, d.deviceUuid, d.deviceName, d.platform,
            loc?.latitude, loc?.longitude, loc?.accuracy, loc?.batteryLevel, loc?.recordedAt?.toString(), loc?.updatedAt?.toString(),
        )
    }

    // ---- map, history, app version ----

    private fun mapSnapshot(me: Member): FamilyMapSnapshotResponse {
        val f = family(me.familyId)
        val kids = if (!me.can("VIEW_CHILD_LOCATION")) emptyList() else children.filter { it.familyId == f.id }.map { d ->
            val loc = d.locations.maxByOrNull { it.recordedAt }
            FamilyMapChildItemResponse(
                d.id, d.childName, d.token != null, d.trackingEnabled, loc?.latitude, loc?.longitude, loc?.accuracy,
                loc?.batteryLevel, loc?.recordedAt?.toString(), loc?.updatedAt?.toString(),
            )
        }
        // Parents: active devices of members who share their location; others' only with VIEW_PARENT_LOCATIONS.
        val parents = parentDevices.filter { d ->
            val m = members.first { it.id == d.memberId }
            d.familyId == f.id && d.active && m.sharing && (m.id == me.id || me.can("VIEW_PARENT_LOCATIONS"))
        }.map { d ->
            val m = members.first { it.id == d.memberId }
            val u = users.getValue(m.userId)
            val loc = d.locations.maxByOrNull { it.recordedAt }
            FamilyMapParentItemResponse(
                d.id, m.id, u.id, u.email, m.nickname, u.displayName, m.role, d.deviceUuid, d.deviceName, d.platform,
                d.active, m.sharing, loc?.latitude, loc?.longitude, loc?.accuracy, loc?.batteryLevel,
                loc?.recordedAt?.toString(), loc?.updatedAt?.toString(),
            )
        }
        return FamilyMapSnapshotResponse(f.id, f.name, kids, parents, Instant.now().toString())
    }

    /** Points with from <= recordedAt <= to, oldest first. */
    private fun between(locations: List<Loc>, c: Call): List<Loc> {
        val from = time(c.queryParam("from"))
        val to = time(c.queryParam("to"))
        return locations.filter { !it.recordedAt.isBefore(from) && !it.recordedAt.isAfter(to) }.sortedBy { it.recordedAt }
    }

    private fun latestApp(current: Long): AndroidAppUpdateResponse {
        val r = release ?: throw HttpError(404, "Версия приложения не опубликована")
        return AndroidAppUpdateResponse(
            r.versionCode, r.versionName, r.minSupportedVersionCode, (current < r.minSupportedVersionCode),
            (r.versionCode > current), r.downloadUrl, r.changelogUrl, r.changelog,
        )
    }

    // ---- small helpers ----

    private fun newId() = nextId++
    private fun secret() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    /**
     * ISO-8601 with an offset ("2024-05-01T10:00:00Z"), or a local date-time without one, which is
     * read in this machine's zone, as the route screens send LocalDateTime.now() formatted with
     * ISO_LOCAL_DATE_TIME.
     */
    private fun time(value: String): Instant =
        runCatching { OffsetDateTime.parse(value).toInstant() }
            .recoverCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant() }
            .getOrElse { throw HttpError(400, "Неверное время: $value") }
}
