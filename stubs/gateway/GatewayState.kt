// Stand-in for the app's gateway server (https://gateway.example), which can't be had here: this is
// its in-memory model and rules (accounts and sessions, profiles, discovery, contacts, chats,
// messages, receipts, uploads and media). Everything it answers comes from what clients sent it;
// nothing is kept on disk. GatewayServer.kt routes HTTP requests to the methods below, and
// Realtime.kt carries the events these methods publish.
package stubs.gateway

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** A refusal answered as `{"error": code}` with the given HTTP status. */
class ApiError(val status: Int, val code: String) : RuntimeException(code)

internal fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)
internal fun bad(code: String = "invalid_request"): Nothing = fail(400, code)
internal fun notFound(code: String = "not_found"): Nothing = fail(404, code)
internal fun forbidden(): Nothing = fail(403, "forbidden")
internal fun conflict(code: String = "conflict"): Nothing = fail(409, code)

// ---- JSON helpers: null values are left out, as the client's codec expects ----

internal fun obj(vararg entries: Pair<String, Any?>): JsonObject =
    JsonObject(entries.filter { it.second != null }.associate { (key, value) -> key to json(value) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(value.toString())
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("no JSON form for ${value::class}")
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull

private val random = SecureRandom()
internal fun randomId(prefix: String): String = prefix + HexFormat.of().formatHex(ByteArray(8).also(random::nextBytes))
internal fun randomToken(): String = b64(ByteArray(32).also(random::nextBytes)) // 43 URL-safe characters
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

/** Bytes with their content type: avatars, uploads, previews. */
class Blob(val bytes: ByteArray, val mimeType: String, val filename: String? = null)

private class Password(plain: String) {
    private val salt = ByteArray(16).also(random::nextBytes)
    private val digest = digest(plain)
    private fun digest(plain: String) = MessageDigest.getInstance("SHA-256").run { update(salt); digest(plain.toByteArray()) }
    fun matches(plain: String) = MessageDigest.isEqual(digest, digest(plain))
}

private class User(val id: String, val email: String, val password: Password, var displayName: String) {
    var nickname = ""
    var locale: String? = null
    var theme: String? = null
    var avatar: Blob? = null
    var avatarVersion = 0
    var discoverEmail = false
    val contacts = LinkedHashMap<String, Instant>() // user id -> added at
}

private class Registration(val email: String, val displayName: String, val password: Password, val flow: String) {
    var code = ""
    var sentAt: Instant = Instant.EPOCH
    var attempts = 0
    var sends = 0
    val expiresAt: Instant get() = sentAt + CODE_LIFETIME
}

private class Session(val sid: String, val userId: String) {
    var refreshToken = ""
}

private class Member(val userId: String, var role: String, val joinedAt: Instant) {
    var delivered = 0L
    var read = 0L
    var receiptAt: Instant? = null
}

private class Chat(val id: String, val type: String, val ownerId: String, val createdAt: Instant) {
    var name: String? = null
    var description: String? = null
    var avatarAssetId: String? = null
    var participantA: String? = null
    var participantB: String? = null
    var pairKey: String? = null
    var state = "active"
    var closedAt: Instant? = null
    var closedBy: String? = null
    var removedAt: Instant? = null
    var removedBy: String? = null
    var updatedAt = createdAt
    val members = LinkedHashMap<String, Member>()
    val messages = ArrayList<Message>() // messages[i].sequence == i + 1
    fun add(userId: String, role: String) { members[userId] = Member(userId, role, now()) }
}

private class Message(val id: String, val chat: Chat, val sequence: Long, val sender: String, var body: String, val idempotencyKey: String, val createdAt: Instant) {
    var ciphertext: String? = null
    var ratchetSessionId: String? = null
    var ratchetCounter: Long? = null
    var previousChainLength: Long? = null
    var editVersion = 1
    var updatedAt = createdAt
    var editedAt: Instant? = null
    var deletedAt: Instant? = null
    var deletedBy: String? = null
    var replyTo: Message? = null
    var forwardedFrom: Message? = null
    var attachments: List<Pair<String, String>> = emptyList() // media id to kind
}

private class Upload(val id: String, val owner: String, val kind: String, val filename: String?, val declaredSize: Long, val createdAt: Instant) {
    var content: Blob? = null
    var asset: Asset? = null
}

private class Asset(val id: String, val upload: Upload, val content: Blob, val metadata: JsonObject, val readyAt: Instant) {
    val chats = HashSet<String>() // conversations whose members may read it
    var preview: Blob? = null
}

private val CODE_LIFETIME: Duration = Duration.ofMinutes(15)
private const val MAX_CODE_SENDS = 5
private const val MAX_CODE_ATTEMPTS = 5
private const val NAME_PAGE = 5
private const val MAX_BODY = 4096
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val PHONE = Regex("[+＋]?[\\d\\s().-]*\\d[\\d\\s().-]*")
private val NICKNAME = Regex("[\\p{L}\\p{N}_.]{3,32}")
private val CHAT_ID = Regex("[A-Za-z0-9_.-]{1,96}")
private val AVATAR_TYPES = setOf("image/jpeg", "image/png", "image/webp")
private const val MIB = 1024L * 1024
private const val AVATAR_MAX = 5 * MIB
private val UPLOAD_MAX = mapOf("photo" to 20 * MIB, "video" to 100 * MIB, "voice" to 20 * MIB, "file" to 50 * MIB, "avatar" to 5 * MIB)
private val UPLOAD_TYPE_PREFIX = mapOf("photo" to "image/", "avatar" to "image/", "video" to "video/", "voice" to "audio/")
private val SECRET_FIELDS = setOf("ciphertext", "ratchet_session_id", "ratchet_counter", "previous_chain_length")

/**
 * The gateway's whole state and rules. Not thread-safe by itself: GatewayServer calls it under one lock.
 * [publish] hands a realtime frame to every open socket of the given users.
 */
class GatewayState(
    private val log: (String) -> Unit,
    private val publish: (Collection<String>, JsonObject) -> Unit,
    private val accessTokenSeconds: Long = 900,
) {
    private val users = LinkedHashMap<String, User>()
    private val registrations = HashMap<String, Registration>() // by lower-cased e-mail
    private val sessions = HashMap<String, Session>() // by sid
    private val refreshTokens = HashMap<String, Session>()
    private val chats = LinkedHashMap<String, Chat>()
    private val uploads = HashMap<String, Upload>()
    private val assets = HashMap<String, Asset>()
    private val signingKey = ByteArray(32).also(random::nextBytes)

    // ---------------------------------------------------------------- accounts and sessions

    fun register(b: JsonObject): JsonObject {
        val email = b.str("email")?.trim().orEmpty()
        if (email.isEmpty()) bad(if (b.str("phone").isNullOrBlank()) "invalid_request" else "phone_registration_unavailable")
        if (!EMAIL.matches(email)) bad()
        if (b.bool("registration_disclaimer_accepted") != true || b.str("registration_disclaimer_version").isNullOrBlank()) {
            bad("disclaimer_required")
        }
        val password = b.str("password")?.takeIf { it.isNotBlank() } ?: bad()
        val name = displayName(b.str("display_name"))
        if (userByEmail(email) != null) conflict("identifier_taken")
        val registration = Registration(email, name, Password(password), randomToken())
        registrations[email.lowercase()] = registration
        sendCode(registration)
        return registrationJson(registration)
    }

    fun resendCode(b: JsonObject): JsonObject {
        val registration = registrationFor(b)
        if (registration.sends >= MAX_CODE_SENDS) fail(429, "confirmation_rate_limited")
        sendCode(registration)
        return registrationJson(registration)
    }

    fun confirm(b: JsonObject): JsonObject {
        val registration = registrationFor(b)
        if (registration.attempts >= MAX_CODE_ATTEMPTS) fail(429, "confirmation_rate_limited")
        if (now() >= registration.expiresAt) fail(410, "confirmation_expired")
        if (b.str("code")?.trim() != registration.code) {
            registration.attempts++
            bad("invalid_confirmation_code")
        }
        registrations.remove(registration.email.lowercase())
        val user = User(randomId("usr_"), registration.email, registration.password, registration.displayName)
        users[user.id] = user
        log("account ${user.id} confirmed for ${user.email}")
        return openSession(user)
    }

    fun login(b: JsonObject): JsonObject {
        val identifier = b.str("identifier")?.trim().orEmpty()
        val user = userByEmail(identifier) ?: users[identifier]
        if (user == null || !user.password.matches(b.str("password").orEmpty())) fail(401, "unauthorized")
        return openSession(user)
    }

    /** A new refresh token and access token for the same session: same sub and sid. */
    fun refresh(b: JsonObject): JsonObject =
        issueTokens(refreshTokens[b.str("refresh_token").orEmpty()] ?: fail(401, "unauthorized"))

    /** Ends the refresh token's session; returns its sid so its sockets can be closed. */
    fun logout(b: JsonObject): String? {
        val session = refreshTokens.remove(b.str("refresh_token").orEmpty()) ?: return null
        sessions.remove(session.sid)
        log("session ${session.sid} of ${session.userId} ended")
        return session.sid
    }

    /** (user id, sid) of a well-signed, unexpired access token whose session is still open. */
    fun authenticate(token: String): Pair<String, String>? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
            ?: return null
        if ((claims.long("exp") ?: 0) <= Instant.now().epochSecond) return null
        val session = sessions[claims.str("sid")] ?: return null
        return if (session.userId == claims.str("sub")) session.userId to session.sid else null
    }

    fun resolveUser(b: JsonObject): JsonObject {
        val identifier = b.str("identifier")?.trim().orEmpty()
        val handle = identifier.removePrefix("@")
        val user = userByEmail(identifier) ?: users[identifier]
            ?: users.values.singleOrNull { handle.isNotEmpty() && it.nickname.equals(handle, ignoreCase = true) }
            ?: notFound("user_not_found")
        return obj("user_id" to user.id)
    }

    private fun registrationFor(b: JsonObject): Registration {
        val email = b.str("email")?.trim().orEmpty()
        val registration = registrations[email.lowercase()]
            ?: if (userByEmail(email) != null) conflict("already_confirmed") else notFound("registration_not_found")
        val flow = b.str("registration_flow")
        if (flow != null && flow != registration.flow) notFound("registration_not_found")
        return registration
    }

    private fun sendCode(registration: Registration) {
        registration.code = "%06d".format(random.nextInt(1_000_000))
        registration.sentAt = now()
        registration.attempts = 0
        registration.sends++
        // Stands in for the e-mail the real gateway sends.
        log("mail to ${registration.email}: confirmation code ${registration.code} (valid until ${registration.expiresAt})")
    }

    private fun registrationJson(r: Registration) = obj(
        "status" to "confirmation_required",
        "email" to r.email.replace(Regex("^(.)[^@]*@"), "$1***@"),
        "expires_at" to r.expiresAt,
        "resend_available_at" to r.sentAt,
        "registration_flow" to r.flow,
    )

    private fun openSession(user: User): JsonObject {
        val session = Session(randomId("ses_"), user.id)
        sessions[session.sid] = session
        log("session ${session.sid} opened for ${user.id}")
        return issueTokens(session)
    }

    private fun issueTokens(session: Session): JsonObject {
        refreshTokens.remove(session.refreshToken)
        session.refreshToken = randomToken()
        refreshTokens[session.refreshToken] = session
        val issuedAt = Instant.now().epochSecond
        val header = b64(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray())
        val payload = b64(
            obj("sub" to session.userId, "sid" to session.sid, "iat" to issuedAt, "exp" to issuedAt + accessTokenSeconds)
                .toString().toByteArray(),
        )
        return obj("access_token" to "$header.$payload.${sign("$header.$payload")}", "refresh_token" to session.refreshToken)
    }

    private fun sign(data: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun user(id: String): User = users[id] ?: fail(401, "unauthorized")

    private fun displayName(raw: String?): String {
        val name = raw?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }?.joinToString(" ").orEmpty()
        if (name.isEmpty() || name.codePointCount(0, name.length) > 64) bad()
        return name
    }

    // ---------------------------------------------------------------- profiles

    fun profile(me: String): JsonObject = user(me).let { u ->
        obj(
            "display_name" to u.displayName, "nickname" to u.nickname, "status_text" to "", "avatar_url" to avatarUrl(u),
            "locale" to u.locale, "theme" to u.theme,
        )
    }

    fun patchProfile(me: String, b: JsonObject): JsonObject {
        val u = user(me)
        if (b.keys.none { it in setOf("display_name", "nickname", "locale", "theme", "avatar_url") }) bad()
        val name = b["display_name"]?.let { displayName(b.str("display_name")) }
        val nickname = b["nickname"]?.let {
            val value = b.str("nickname")?.trim() ?: bad()
            if (value.isNotEmpty() && !NICKNAME.matches(value)) bad()
            if (value.isNotEmpty() && users.values.any { it !== u && it.nickname.equals(value, ignoreCase = true) }) conflict()
            value
        }
        val locale = b["locale"]?.let { b.str("locale")?.trim()?.lowercase()?.takeIf { it in setOf("ru", "en") } ?: bad() }
        val theme = b["theme"]?.let { b.str("theme")?.trim()?.lowercase()?.takeIf { it in setOf("light", "dark") } ?: bad() }
        // Only an upload sets a picture; an empty avatar_url clears it.
        val clearAvatar = b["avatar_url"]?.let { if (b.str("avatar_url")?.isBlank() == true) true else bad() } ?: false
        name?.let { u.displayName = it }
        nickname?.let { u.nickname = it }
        locale?.let { u.locale = it }
        theme?.let { u.theme = it }
        if (clearAvatar) {
            u.avatar = null
            u.avatarVersion++
        }
        return profile(me)
    }

    fun replaceAvatar(me: String, avatar: Blob): JsonObject {
        val u = user(me)
        val type = avatar.mimeType.substringBefore(';').trim().lowercase()
        if (type !in AVATAR_TYPES || avatar.bytes.isEmpty() || avatar.bytes.size > AVATAR_MAX) bad()
        u.avatar = Blob(avatar.bytes, type, avatar.filename)
        u.avatarVersion++
        log("avatar of $me replaced (${avatar.bytes.size} bytes, $type)")
        return profile(me)
    }

    fun selfAvatar(me: String): Blob = user(me).avatar ?: notFound()

    fun publicProfile(userId: String): JsonObject {
        val u = users[userId] ?: notFound("user_not_found")
        return obj(
            "display_name" to u.displayName, "nickname" to u.nickname.ifEmpty { null }, "status_text" to "",
            "avatar_url" to avatarUrl(u),
        )
    }

    fun publicAvatar(userId: String): Blob = (users[userId] ?: notFound("user_not_found")).avatar ?: notFound()

    private fun avatarUrl(u: User) = if (u.avatar == null) "" else "/v1/profiles/${u.id}/avatar?v=${u.avatarVersion}"

    // ---------------------------------------------------------------- discovery

    fun consent(me: String): JsonObject = obj("email" to user(me).discoverEmail, "phone" to false)

    fun patchConsent(me: String, b: JsonObject): JsonObject {
        val email = b["email"]?.let { b.bool("email") ?: bad() }
        val phone = b["phone"]?.let { b.bool("phone") ?: bad() }
        if (email == null && phone == null) bad()
        // Registration by phone is unavailable, so no account has a verified phone to be found by.
        if (phone == true) conflict("verification_required")
        email?.let { user(me).discoverEmail = it }
        return consent(me)
    }

    fun searchUsers(q: String?, mode: String?, cursor: String?): JsonObject {
        val query = q?.trim().orEmpty()
        if (query.isEmpty()) bad()
        if (mode != null) {
            if (mode != "display_name") bad()
            return displayNamePage(query, cursor)
        }
        val found = when {
            '@' in query && !query.startsWith('@') ->
                users.values.filter { it.discoverEmail && it.email.equals(query, ignoreCase = true) }
            PHONE.matches(query) -> emptyList() // no account has a phone number (see patchConsent)
            query.startsWith("usr_") -> listOfNotNull(users[query])
            else -> query.removePrefix("@").trim().let { handle ->
                users.values.filter { handle.isNotEmpty() && it.nickname.equals(handle, ignoreCase = true) }
            }
        }
        return obj("results" to found.map(::userResult))
    }

    private fun displayNamePage(query: String, cursor: String?): JsonObject {
        if (query.length < 2) bad()
        val order = compareBy<User>({ it.displayName.lowercase() }, { it.id })
        val matches = users.values.filter { it.displayName.contains(query, ignoreCase = true) }.sortedWith(order)
        // The cursor names the last user of the previous page; the next page starts after that user.
        val after = cursor?.let { c ->
            val id = runCatching { String(Base64.getUrlDecoder().decode(c)) }.getOrNull()?.removePrefix("after:")
            users[id] ?: bad()
        }
        val rest = if (after == null) matches else matches.filter { order.compare(it, after) > 0 }
        val page = rest.take(NAME_PAGE)
        val next = if (rest.size > NAME_PAGE) b64("after:${page.last().id}".toByteArray()) else null
        return obj("results" to page.map(::userResult), "next_cursor" to next)
    }

    private fun userResult(u: User) = obj(
        "kind" to "user", "user_id" to u.id, "display_name" to u.displayName, "nickname" to u.nickname.ifEmpty { null },
        "status_text" to "", "avatar_url" to avatarUrl(u).ifEmpty { null },
    )

    fun searchConversations(me: String, q: String?, type: String?): JsonObject {
        val query = q?.trim().orEmpty()
        if (query.isEmpty()) bad()
        val kinds = when (type ?: "all") {
            "all" -> setOf("group", "channel")
            "group", "channel" -> setOf(type!!)
            else -> bad()
        }
        val found = chats.values
            .filter { it.type in kinds && it.state == "active" && it.name.orEmpty().contains(query, ignoreCase = true) }
            .sortedWith(compareBy({ it.name.orEmpty().lowercase() }, { it.id }))
        return obj(
            "results" to found.map { c ->
                obj(
                    "kind" to c.type, "chat_id" to c.id, "name" to c.name, "description" to c.description,
                    "avatar_asset_id" to c.avatarAssetId, "member_count" to c.members.size,
                    "participation" to (c.members[me]?.role ?: "none"),
                )
            },
        )
    }

    /** Join a group (as member) or subscribe to a channel (as subscriber) found by discovery. */
    fun join(me: String, chatId: String, type: String): JsonObject {
        val c = typedChat(chatId, type)
        requireActive(c)
        if (me in c.members) conflict("already_member")
        c.add(me, if (type == "group") "member" else "subscriber")
        log("$me joined $type ${c.id}")
        return mutationJson(c)
    }

    // ---------------------------------------------------------------- contacts

    fun contacts(me: String): JsonArray = JsonArray(user(me).contacts.map { (id, addedAt) -> contactJson(users.getValue(id), addedAt) })

    fun addContact(me: String, b: JsonObject): JsonObject {
        val id = b.str("user_id")?.trim().orEmpty()
        if (!id.startsWith("usr_") || id.any(Char::isWhitespace) || id == me) bad("invalid_user_id")
        val other = users[id] ?: notFound("user_not_found")
        val contacts = user(me).contacts
        if (id in contacts) conflict("contact_already_exists")
        contacts[id] = now()
        return contactJson(other, contacts.getValue(id))
    }

    fun removeContact(me: String, userId: String): JsonObject {
        user(me).contacts.remove(userId) ?: notFound("contact_not_found")
        return obj("user_id" to userId, "removed" to true)
    }

    private fun contactJson(u: User, addedAt: Instant) = obj(
        "user_id" to u.id, "display_name" to u.displayName, "nickname" to u.nickname.ifEmpty { null },
        "status_text" to "", "avatar_url" to avatarUrl(u).ifEmpty { null }, "created_at" to addedAt,
    )

    // ---------------------------------------------------------------- chats

    fun listChats(me: String, limit: String?, beforeCreatedAt: String?, beforeId: String?): JsonObject {
        val size = limit?.let { it.toIntOrNull()?.coerceIn(1, 100) ?: bad() } ?: 50
        val cursorTime = beforeCreatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() ?: bad() }
        val mine = chats.values.filter { it.state != "removed" && me in it.members }
            .sortedWith(compareByDescending<Chat> { it.createdAt }.thenByDescending { it.id })
        val rest = if (cursorTime == null) mine else mine.filter {
            it.createdAt < cursorTime || (it.createdAt == cursorTime && it.id < beforeId.orEmpty())
        }
        val page = rest.take(size)
        val more = rest.size > size
        return obj(
            "conversations" to page.map { summaryJson(it, me) },
            "next_before_created_at" to page.lastOrNull()?.createdAt?.takeIf { more },
            "next_before_conversation_id" to page.lastOrNull()?.id?.takeIf { more },
        )
    }

    /** A direct or secret chat between the caller and a peer; the pair's existing one if there is one. */
    fun openPair(me: String, b: JsonObject, type: String): JsonObject {
        val peerId = b.str("peer_user_id")?.trim().orEmpty()
        if (peerId.isEmpty() || peerId == me) bad()
        if (peerId !in users) notFound("user_not_found")
        val pairKey = listOf(me, peerId).sorted().joinToString(":")
        val chat = chats.values.firstOrNull { it.type == type && it.pairKey == pairKey && it.state != "removed" }
            ?: Chat(randomId(if (type == "direct") "dm_" else "sec_"), type, me, now()).apply {
                participantA = me
                participantB = peerId
                this.pairKey = pairKey
                add(me, "member")
                add(peerId, "member")
                chats[id] = this
                log("$type chat $id opened between $me and $peerId")
            }
        return obj("chat_id" to chat.id)
    }

    /** A group (the listed users are members) or a channel (the listed users are publishers); the creator is admin. */
    fun createCollective(me: String, b: JsonObject, type: String): JsonObject {
        val idKey = idKey(type)
        val id = b.str(idKey)?.trim().orEmpty()
        val name = b.str("name")?.trim().orEmpty()
        val description = b.str("description")?.trim().orEmpty()
        if (!CHAT_ID.matches(id) || name.isEmpty() || name.length > 32 || name.any(Char::isWhitespace)) bad()
        if (description.length > 280 || description.any { it == '\n' || it == '\r' }) bad()
        val others = (b[if (type == "group") "member_user_ids" else "publisher_user_ids"] as? JsonArray ?: bad())
            .map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim() ?: bad() }
            .filter { it != me }.distinct()
        others.forEach { if (it !in users) notFound("user_not_found") }
        val avatar = b.str("avatar_asset_id")?.let { assetId -> assets[assetId]?.takeIf { it.upload.owner == me } ?: notFound() }
        chats[id]?.let { existing ->
            // The client derives the id from name and members, so a repeated create answers the same chat.
            if (existing.ownerId == me && existing.type == type && existing.state == "active") return obj(idKey to id)
            conflict()
        }
        val chat = Chat(id, type, me, now()).apply {
            this.name = name
            this.description = description
            avatarAssetId = avatar?.id
            add(me, "admin")
            others.forEach { add(it, if (type == "group") "member" else "publisher") }
        }
        avatar?.chats?.add(id)
        chats[id] = chat
        log("$type $id created by $me with ${others.size} other member(s)")
        return obj(idKey to id)
    }

    fun addMember(me: String, chatId: String, type: String, b: JsonObject): JsonObject {
        val c = typedChat(chatId, type)
        requireActive(c)
        requireAdmin(c, me)
        val userId = b.str("user_id")?.trim().orEmpty()
        if (userId.isEmpty()) bad()
        if (userId !in users) notFound("user_not_found")
        if (userId in c.members) conflict("already_member")
        c.add(userId, if (type == "group") "member" else "subscriber")
        return mutationJson(c)
    }

    /** The admin removes anyone but the owner; anyone may remove themselves. */
    fun removeMember(me: String, chatId: String, type: String, userId: String): JsonObject {
        val c = typedChat(chatId, type)
        requireActive(c)
        if (userId == me) member(c, me) else requireAdmin(c, me)
        val target = c.members[userId] ?: notFound()
        if (target.userId == c.ownerId) forbidden()
        c.members.remove(userId)
        return mutationJson(c)
    }

    fun close(me: String, chatId: String, type: String): JsonObject {
        val c = typedChat(chatId, type)
        requireAdmin(c, me)
        requireActive(c)
        c.state = "closed"
        c.closedAt = now()
        c.closedBy = me
        lifecycleEvent(c, me, c.closedAt!!)
        return lifecycleJson(c)
    }

    fun remove(me: String, chatId: String, type: String): JsonObject {
        val c = typedChat(chatId, type)
        requireAdmin(c, me)
        c.state = "removed"
        c.removedAt = now()
        c.removedBy = me
        lifecycleEvent(c, me, c.removedAt!!)
        return lifecycleJson(c)
    }

    private fun lifecycleEvent(c: Chat, actor: String, at: Instant) {
        log("${c.type} ${c.id} ${c.state} by $actor")
        publish(
            c.members.keys,
            obj(
                "type" to "conversation.${c.state}", "chat_id" to c.id, "conversation_type" to c.type,
                "lifecycle_state" to c.state, "actor_user_id" to actor, "occurred_at" to at,
            ),
        )
    }

    private fun idKey(type: String) = if (type == "channel") "channel_id" else "chat_id"

    private fun chat(id: String): Chat = chats[id]?.takeIf { it.state != "removed" } ?: notFound()
    private fun typedChat(id: String, type: String): Chat = chat(id).takeIf { it.type == type } ?: notFound()
    private fun member(c: Chat, me: String): Member = c.members[me] ?: forbidden()
    private fun requireAdmin(c: Chat, me: String) { if (member(c, me).role != "admin") forbidden() }
    private fun requireActive(c: Chat) { if (c.state != "active") conflict("conversation_closed") }

    private fun summaryJson(c: Chat, me: String): JsonObject {
        val m = c.members.getValue(me)
        return obj(
            "chat_id" to c.id, "type" to c.type, "name" to c.name, "description" to c.description,
            "avatar_asset_id" to c.avatarAssetId,
            "participant_a_user_id" to c.participantA, "participant_b_user_id" to c.participantB,
            "participant_pair_key" to c.pairKey,
            "latest_sequence" to c.messages.size.toLong(), "read_sequence" to m.read,
            "unread_count" to c.messages.count { it.sequence > m.read && it.sender != me && it.deletedAt == null },
            "owner_user_id" to c.ownerId, "lifecycle_state" to c.state,
            "closed_at" to c.closedAt, "closed_by_user_id" to c.closedBy,
            "created_at" to c.createdAt, "updated_at" to c.updatedAt,
            "memberships" to c.members.values.map { obj("user_id" to it.userId, "role" to it.role) },
        )
    }

    private fun mutationJson(c: Chat) = obj(
        idKey(c.type) to c.id, "type" to c.type, "name" to c.name, "description" to c.description,
        "avatar_asset_id" to c.avatarAssetId, "member_count" to c.members.size, "created_at" to c.createdAt,
    )

    private fun lifecycleJson(c: Chat) = obj(
        idKey(c.type) to c.id, "type" to c.type, "lifecycle_state" to c.state, "owner_user_id" to c.ownerId,
        "closed_at" to c.closedAt, "closed_by_user_id" to c.closedBy,
        "removed_at" to c.removedAt, "removed_by_user_id" to c.removedBy,
    )

    // ---------------------------------------------------------------- messages and receipts

    fun send(me: String, chatId: String, b: JsonObject): JsonObject {
        val c = chat(chatId)
        val sender = member(c, me)
        requireActive(c)
        if (c.type == "channel" && sender.role !in setOf("admin", "publisher")) forbidden()
        val key = b.str("idempotency_key")?.trim()?.takeIf { it.isNotEmpty() } ?: randomId("gw-")
        c.messages.firstOrNull { it.sender == me && it.idempotencyKey == key }?.let { return messageJson(it) }
        val at = now()
        val m = Message(randomId("msg_"), c, c.messages.size + 1L, me, b.str("body").orEmpty(), key, at)
        if (c.type == "secret") {
            // The server relays the envelope as sent; it cannot read it.
            m.ciphertext = b.str("ciphertext")?.takeIf { it.isNotBlank() } ?: bad()
            m.ratchetSessionId = b.str("ratchet_session_id")?.takeIf { it.isNotBlank() } ?: bad()
            m.ratchetCounter = b.long("ratchet_counter")?.takeIf { it >= 0 } ?: bad()
            m.previousChainLength = b.long("previous_chain_length")?.takeIf { it >= 0 } ?: bad()
        } else {
            if ("ciphertext" in b) bad()
            m.replyTo = b.str("reply_to_message_id")?.let { id -> c.messages.firstOrNull { it.id == id && it.deletedAt == null } ?: notFound() }
            val fromChat = b.str("forward_from_chat_id")
            val fromMessage = b.str("forward_from_message_id")
            if ((fromChat == null) != (fromMessage == null)) bad()
            m.forwardedFrom = fromChat?.let {
                val source = chat(it)
                member(source, me)
                if (source.type == "secret") bad()
                source.messages.firstOrNull { msg -> msg.id == fromMessage && msg.deletedAt == null } ?: notFound()
            }
            m.attachments = attachments(b, me)
            m.forwardedFrom?.let { source ->
                // A forward without its own content carries the original's.
                if (m.body.isBlank() && m.attachments.isEmpty()) {
                    m.body = source.body
                    m.attachments = source.attachments
                }
            }
            if ((m.body.isBlank() && m.attachments.isEmpty()) || m.body.length > MAX_BODY) bad()
        }
        m.attachments.forEach { (assetId, _) -> assets[assetId]?.chats?.add(c.id) }
        c.messages += m
        c.updatedAt = at
        // The sender has read what it sent.
        sender.delivered = m.sequence
        sender.read = m.sequence
        sender.receiptAt = at
        publish(c.members.keys, event("message.created", m))
        return messageJson(m)
    }

    private fun attachments(b: JsonObject, me: String): List<Pair<String, String>> {
        val list = b["attachments"] as? JsonArray ?: return emptyList()
        return list.map { element ->
            val attachment = element as? JsonObject ?: bad()
            val asset = assets[attachment.str("media_id")]?.takeIf { it.upload.owner == me } ?: notFound()
            if (attachment.str("kind") != asset.upload.kind) bad()
            asset.id to asset.upload.kind
        }
    }

    fun edit(me: String, chatId: String, messageId: String, b: JsonObject): JsonObject {
        val c = chat(chatId)
        member(c, me)
        requireActive(c)
        val m = c.messages.firstOrNull { it.id == messageId } ?: notFound()
        if (m.sender != me) forbidden()
        if (m.deletedAt != null) conflict()
        if (c.type == "secret") bad()
        val body = b.str("body") ?: bad()
        if ((body.isBlank() && m.attachments.isEmpty()) || body.length > MAX_BODY) bad()
        m.body = body
        m.editVersion++
        m.editedAt = now()
        m.updatedAt = m.editedAt!!
        publish(c.members.keys, event("message.updated", m))
        return messageJson(m)
    }

    fun delete(me: String, chatId: String, messageId: String): JsonObject {
        val c = chat(chatId)
        val member = member(c, me)
        requireActive(c)
        val m = c.messages.firstOrNull { it.id == messageId } ?: notFound()
        if (m.sender != me && member.role != "admin") forbidden()
        if (m.deletedAt == null) {
            m.body = ""
            m.ciphertext = null
            m.attachments = emptyList()
            m.deletedAt = now()
            m.deletedBy = me
            m.updatedAt = m.deletedAt!!
            publish(c.members.keys, event("message.deleted", m))
        }
        return messageJson(m)
    }

    fun messages(me: String, chatId: String, limit: String?, beforeSequence: String?): JsonObject {
        val c = chat(chatId)
        member(c, me)
        val size = limit?.let { it.toIntOrNull()?.coerceIn(1, 200) ?: bad() } ?: 50
        val before = beforeSequence?.let { it.toLongOrNull() ?: bad() } ?: Long.MAX_VALUE
        return obj("messages" to c.messages.filter { it.sequence < before }.takeLast(size).map(::messageJson))
    }

    fun context(me: String, chatId: String, around: String?, before: String?, after: String?): JsonObject {
        val c = chat(chatId)
        member(c, me)
        val sequence = around?.toLongOrNull() ?: bad()
        if (sequence < 1 || sequence > c.messages.size) notFound()
        val lower = sequence - (before?.let { it.toIntOrNull() ?: bad() } ?: 20).coerceIn(0, 100)
        val upper = sequence + (after?.let { it.toIntOrNull() ?: bad() } ?: 20).coerceIn(0, 100)
        return obj(
            "chat_id" to c.id, "around_sequence" to sequence,
            "messages" to c.messages.filter { it.sequence in lower..upper }.map(::messageJson),
        )
    }

    fun markReceipt(me: String, chatId: String, read: Boolean, b: JsonObject): JsonObject {
        val c = chat(chatId)
        val m = member(c, me)
        val sequence = (b.long("sequence")?.takeIf { it >= 0 } ?: bad()).coerceAtMost(c.messages.size.toLong())
        val old = m.delivered to m.read
        if (read) m.read = maxOf(m.read, sequence)
        m.delivered = maxOf(m.delivered, m.read, sequence)
        if (old != (m.delivered to m.read)) {
            m.receiptAt = now()
            publish(
                c.members.keys,
                obj(
                    "type" to "receipt.updated", "chat_id" to c.id, "receipt_user_id" to me,
                    "delivered_seq" to m.delivered, "read_seq" to m.read, "updated_at" to m.receiptAt,
                ),
            )
        }
        return obj(
            "chat_id" to c.id, "user_id" to me, "delivered_seq" to m.delivered, "read_seq" to m.read,
            "updated_at" to (m.receiptAt ?: m.joinedAt),
        )
    }

    fun receiptSummary(me: String, chatId: String): JsonObject {
        val c = chat(chatId)
        member(c, me)
        return obj(
            "chat_id" to c.id, "actor_user_id" to me,
            "participants" to c.members.values.map {
                obj("user_id" to it.userId, "delivered_seq" to it.delivered, "read_seq" to it.read, "updated_at" to it.receiptAt)
            },
        )
    }

    private fun messageJson(m: Message) = obj(
        "message_id" to m.id, "chat_id" to m.chat.id, "sequence" to m.sequence, "sender_user_id" to m.sender,
        "body" to m.body, "ciphertext" to m.ciphertext, "idempotency_key" to m.idempotencyKey,
        "ratchet_session_id" to m.ratchetSessionId, "ratchet_counter" to m.ratchetCounter,
        "previous_chain_length" to m.previousChainLength, "edit_version" to m.editVersion,
        "created_at" to m.createdAt, "updated_at" to m.updatedAt, "edited_at" to m.editedAt,
        "deleted_at" to m.deletedAt, "deleted_by_user_id" to m.deletedBy,
        "reply_to" to m.replyTo?.let(::referenceJson), "forwarded_from" to m.forwardedFrom?.let(::referenceJson),
        "attachments" to m.attachments.takeIf { it.isNotEmpty() }?.map { (id, kind) -> obj("media_id" to id, "kind" to kind) },
    )

    private fun referenceJson(m: Message) = obj(
        "chat_id" to m.chat.id, "chat_type" to m.chat.type, "message_id" to m.id, "sequence" to m.sequence,
        "sender_user_id" to m.sender,
        "body_preview" to m.body.take(120).takeIf { it.isNotBlank() && m.deletedAt == null && m.chat.type != "secret" },
        "has_attachments" to m.attachments.isNotEmpty(), "created_at" to m.createdAt,
    )

    /** The realtime frame for a message: its JSON without the secret envelope, plus type and conversation type. */
    private fun event(type: String, m: Message) = JsonObject(
        mapOf("type" to JsonPrimitive(type)) + messageJson(m).filterKeys { it !in SECRET_FIELDS } +
            mapOf("conversation_type" to JsonPrimitive(m.chat.type)),
    )

    // ---------------------------------------------------------------- uploads and media

    fun initiateUpload(me: String, b: JsonObject): JsonObject {
        val kind = b.str("kind")?.trim()?.lowercase().orEmpty()
        val max = UPLOAD_MAX[kind] ?: bad()
        val size = b.long("size_bytes") ?: bad()
        if (size < 1 || size > max) bad()
        val upload = Upload(randomId("upl_"), me, kind, cleanFilename(b.str("filename")), size, now())
        uploads[upload.id] = upload
        return obj(
            "upload_id" to upload.id, "kind" to kind, "filename" to upload.filename, "declared_size_bytes" to size,
            "max_size_bytes" to max, "binary_upload_url" to "/v1/uploads/${upload.id}/binary",
            "binary_upload_method" to "PUT", "created_at" to upload.createdAt,
        )
    }

    fun uploadBinary(me: String, uploadId: String, bytes: ByteArray, contentType: String?): JsonObject {
        val upload = ownUpload(me, uploadId)
        if (upload.asset != null) conflict()
        if (bytes.size.toLong() != upload.declaredSize) bad()
        val type = contentType?.substringBefore(';')?.trim()?.lowercase()?.ifEmpty { null } ?: "application/octet-stream"
        upload.content = Blob(bytes, type, upload.filename)
        return obj("size_bytes" to bytes.size, "mime_type" to type)
    }

    fun finalizeUpload(me: String, uploadId: String, b: JsonObject): JsonObject {
        val upload = ownUpload(me, uploadId)
        val asset = upload.asset ?: run {
            val content = upload.content ?: conflict()
            if (b.long("size_bytes") != content.bytes.size.toLong()) bad()
            val type = b.str("mime_type")?.substringBefore(';')?.trim()?.lowercase()?.ifEmpty { null } ?: bad()
            if (!type.startsWith(UPLOAD_TYPE_PREFIX[upload.kind] ?: "")) bad()
            val metadata = (b["metadata"] as? JsonObject ?: JsonObject(emptyMap()))
                .filterKeys { it in setOf("width", "height", "duration_millis", "codec") }
            val filename = cleanFilename(b.str("filename")) ?: upload.filename
            Asset(randomId("ast_"), upload, Blob(content.bytes, type, filename), JsonObject(metadata), now()).also {
                upload.asset = it
                assets[it.id] = it
                log("asset ${it.id} ready (${upload.kind}, $type, ${content.bytes.size} bytes) for $me")
            }
        }
        return obj(
            "upload_id" to upload.id, "asset_id" to asset.id, "kind" to upload.kind, "filename" to asset.content.filename,
            "status" to "ready", "size_bytes" to asset.content.bytes.size, "mime_type" to asset.content.mimeType,
            "finalized_at" to asset.readyAt,
        )
    }

    fun assetJson(me: String, assetId: String, conversationId: String?): JsonObject {
        val a = readableAsset(me, assetId, conversationId)
        return obj(
            "asset_id" to a.id, "kind" to a.upload.kind, "filename" to a.content.filename, "status" to "ready",
            "size_bytes" to a.content.bytes.size, "mime_type" to a.content.mimeType, "metadata" to a.metadata,
            "uploaded_at" to a.upload.createdAt, "updated_at" to a.readyAt, "ready_at" to a.readyAt,
        )
    }

    fun assetBinary(me: String, assetId: String, conversationId: String?): Blob = readableAsset(me, assetId, conversationId).content

    /** Images scaled to fit 320 px as JPEG (or the original when already small); no preview for other kinds. */
    fun assetPreview(me: String, assetId: String, conversationId: String?): Blob {
        val a = readableAsset(me, assetId, conversationId)
        if (!a.content.mimeType.startsWith("image/")) notFound()
        a.preview?.let { return it }
        val image = runCatching { ImageIO.read(ByteArrayInputStream(a.content.bytes)) }.getOrNull()
        val scale = image?.let { 320.0 / maxOf(it.width, it.height) } ?: 1.0
        val preview = if (image == null || scale >= 1.0) a.content else {
            val small = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), BufferedImage.TYPE_INT_RGB)
            small.createGraphics().apply {
                drawImage(image.getScaledInstance(small.width, small.height, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
                dispose()
            }
            Blob(ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray(), "image/jpeg")
        }
        a.preview = preview
        return preview
    }

    /** The uploader reads its asset; otherwise the caller must be a member of a conversation the asset was sent to. */
    private fun readableAsset(me: String, assetId: String, conversationId: String?): Asset {
        val a = assets[assetId] ?: notFound()
        if (conversationId != null) member(chat(conversationId), me)
        if (a.upload.owner == me || (conversationId != null && conversationId in a.chats)) return a
        notFound()
    }

    private fun ownUpload(me: String, uploadId: String): Upload = uploads[uploadId]?.takeIf { it.owner == me } ?: notFound()

    private fun cleanFilename(raw: String?): String? =
        raw?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()?.take(255)?.ifEmpty { null }
}
