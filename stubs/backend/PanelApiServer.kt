// Stand-in for the panel API server, which can't be had here: a small working replacement that
// serves every endpoint of TokenWebService and UserWebService on 127.0.0.1, from the panelists in
// panelists.json beside it, keeping its state in memory. The app reaches it through the system
// property api.url.
package backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.request.RegisterDeviceIdsRequest
import com.welsavex.opinionapp.entities.request.SendAuthenticationEmailRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.GetTokenResponse
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.utils.Utils
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * port 0 takes any free port; access tokens expire after accessTokenLifetimeSeconds; the mails the
 * server would send are written to mailOutput.
 */
class PanelApiServer(
    port: Int = 0,
    private val accessTokenLifetimeSeconds: Long = 3600,
    dataFile: File = File("stubs/backend/panelists.json"),
    private val mailOutput: PrintStream = System.out
) {
    class Panelist(val email: String, val individualId: String, val maidOptin: Boolean, var panels: List<Panel>)
    class Decline(val panelistId: Long, val respondentGuid: String, val reason: String?)
    class PushRegistration(val token: String, val panelistIds: List<Long>)
    private class AccessToken(val email: String, val expires: Instant)
    private class Reply(val status: Int, val json: String? = null, val contentType: String = "application/json")

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val panelists: Map<String, Panelist> = gson.fromJson<List<Panelist>>(
        dataFile.readText(), object : TypeToken<List<Panelist>>() {}.type
    ).associateBy { it.email }
    private val mailedCodes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, AccessToken>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** What the server keeps: declined invites, push registrations by id, registered device ids by email. */
    val declines = CopyOnWriteArrayList<Decline>()
    val pushRegistrations = ConcurrentHashMap<String, PushRegistration>()
    val deviceIds = ConcurrentHashMap<String, RegisterDeviceIdsRequest>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it, handle(it)) } }
    }

    fun start(): PanelApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val query = parameters(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return when {
            path == "/token" && method == "POST" -> token(parameters(body))
            path == "/individual/SendAuthenticationEmail" && method == "POST" -> sendAuthenticationEmail(
                gson.fromJson(body, SendAuthenticationEmailRequest::class.java),
                exchange.requestHeaders.getFirst("Accept-Language")
            )
            path.startsWith("/individual/") -> {
                val panelist = caller(exchange.requestHeaders.getFirst("Authorization")) ?: return Reply(401)
                individual(path.removePrefix("/individual/"), method, panelist, query, body)
            }
            path.startsWith("/pages/") && method == "GET" -> Reply(
                200, "<html><body><h1>${path.removePrefix("/pages/")}</h1><p>${query["panelistId"]}</p></body></html>", "text/html"
            )
            else -> Reply(404)
        }
    }

    private fun individual(call: String, method: String, panelist: Panelist, query: Map<String, String>, body: String): Reply {
        val get = method == "GET"
        return when {
            call == "GetIndividualData" && get -> json(GetIndividualData(panelist.maidOptin, panelist.panels.map { panel ->
                panel.copy(surveyList = panel.surveyList.filter { survey -> declines.none { it.respondentGuid == survey.respondentGuid } })
            }))
            call == "AcceptSurveyOpportunity" && get -> acceptSurveyOpportunity(panelist, query)
            call == "DeclineSurvey" && get -> json(decline(panelist, query, null))
            call == "DeclineSurveyWithReason" && get -> json(decline(panelist, query, query["reason"]))
            call in PAGES && get -> ownPanel(panelist, query["panelistId"])
                ?.let { json("${url}pages/${PAGES[call]}?panelistId=${it.panelistId}") } ?: Reply(403)
            call == "RegisterForPushNotifications" && method == "POST" ->
                json(registerForPushNotifications(gson.fromJson(body, PushNotificationsRequest::class.java)))
            call == "RegisterDeviceId" && method == "POST" -> {
                deviceIds[panelist.email] = gson.fromJson(body, RegisterDeviceIdsRequest::class.java)
                json("registered")
            }
            else -> Reply(404)
        }
    }

    /**
     * A known email gets a new code by mail and the number of its panels; an unknown one 404.
     */
    private fun sendAuthenticationEmail(request: SendAuthenticationEmailRequest, language: String?): Reply {
        val panelist = panelists[request.emailAddress] ?: return Reply(404)
        val code = (1..6).map { CODE_CHARACTERS[random.nextInt(CODE_CHARACTERS.length)] }.joinToString("")
        mailedCodes[panelist.email] = code
        mailOutput.println("Mail to ${request.sendToEmailAddress} ($language): your code is $code, or open $LINK$code")
        return json(panelist.panels.size)
    }

    /**
     * authorization_code: the code last mailed followed by the hash of its email, as the app makes
     * it; refresh_token: a refresh token this server gave. Anything else is 400.
     */
    private fun token(form: Map<String, String>): Reply {
        val email = when (form["grant_type"]) {
            "authorization_code" -> mailedCodes.entries.firstOrNull { (email, code) ->
                form["code"] == Utils.getAccessCodeWithHash(code, Utils.getEmailHash(email))
            }?.key?.also { mailedCodes.remove(it) }
            "refresh_token" -> refreshTokens[form["refresh_token"]]
            else -> null
        } ?: return Reply(400)
        val refreshToken = form["refresh_token"] ?: newToken().also { refreshTokens[it] = email }
        val accessToken = newToken()
        val issued = Instant.now()
        val expires = issued.plusSeconds(accessTokenLifetimeSeconds)
        accessTokens[accessToken] = AccessToken(email, expires)
        return json(GetTokenResponse(
            accessToken, "bearer", accessTokenLifetimeSeconds.toInt(), refreshToken, email, panelists.getValue(email).individualId,
            form["client_id"].orEmpty(), form["client_secret"].orEmpty(), form["client_device_id"].orEmpty(),
            DATE_FORMAT.format(issued), DATE_FORMAT.format(expires)
        ))
    }

    private fun caller(authorization: String?): Panelist? {
        val token = authorization?.trim()?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val access = accessTokens[token] ?: return null
        return if (Instant.now().isBefore(access.expires)) panelists[access.email] else null
    }

    private fun ownPanel(panelist: Panelist, panelistId: String?) = panelist.panels.firstOrNull { it.panelistId.toString() == panelistId }

    /**
     * The opportunity becomes an invite of the panelist, with a new respondentGuid and its start page.
     */
    private fun acceptSurveyOpportunity(panelist: Panelist, query: Map<String, String>): Reply {
        val panel = ownPanel(panelist, query["panelistId"]) ?: return Reply(404)
        val opportunity = panel.surveyList.firstOrNull {
            it.isSurveyOpportunity() && it.respondentBucketId.toString() == query["respondentBucketId"]
        } ?: return Reply(404)
        val guid = UUID.randomUUID().toString()
        val accepted = opportunity.copy(respondentGuid = guid, startPageUrl = "$SURVEY_HOST${opportunity.surveyId}/$guid")
        panelist.panels = panelist.panels.map { if (it === panel) it.copy(surveyList = it.surveyList.map { s -> if (s === opportunity) accepted else s }) else it }
        return json(accepted)
    }

    /**
     * True for an invite of the caller's that is not declined yet, which is then kept with its reason.
     */
    private fun decline(panelist: Panelist, query: Map<String, String>, reason: String?): Boolean {
        val guid = query["respondentGuid"] ?: return false
        val panel = ownPanel(panelist, query["panelistId"]) ?: return false
        if (panel.surveyList.none { it.respondentGuid == guid } || declines.any { it.respondentGuid == guid }) return false
        declines.add(Decline(panel.panelistId, guid, reason))
        return true
    }

    /**
     * Keeps the push token with the panelist ids under its registration id; an empty list removes it.
     */
    private fun registerForPushNotifications(request: PushNotificationsRequest): String {
        val registrationId = request.registrationId ?: UUID.randomUUID().toString()
        if (request.panelistIds.isEmpty()) {
            pushRegistrations.remove(registrationId)
        } else {
            pushRegistrations[registrationId] = PushRegistration(request.token, request.panelistIds)
        }
        return registrationId
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun json(value: Any) = Reply(200, gson.toJson(value))

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.json?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun parameters(encoded: String?): Map<String, String> = encoded.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    companion object {
        private const val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /** The link in the mail; the manifest's filter for LauncherActivity matches it. */
        const val LINK = "https://app.survey-panel.example/login?code="
        private const val SURVEY_HOST = "https://surveys.survey-panel.example/start/"
        private val PAGES = mapOf(
            "GetPortalAuthenticationUrl" to "portal",
            "GetAuthenticatedLinkToProfiling" to "profiling",
            "GetAuthenticatedLinkToRewards" to "rewards"
        )
        private val DATE_FORMAT = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC)
    }
}
