// Stand-in for the provider's panel server, used by the tests and the start command.
// It keeps users, lines, notice and settings in memory and answers the endpoints the app calls,
// in the encoding OkHttpUtils expects: plain text/JSON for /v1/init, the kill-switch file,
// /user/apicheckin, /auth/register, /user/api, /auth/send and /v1/config; every other JSON reply
// is Base64(RC4(utf-8 JSON, "RC4_KEY_PLACEHOLDER")). Auth failures are HTTP 200 with code 401/403.
package panel

import com.github.kr328.clash.utils.RC4Util
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class User(
    var email: String, var password: String, var name: String,
    var uid: Int = 0,
    var token: String = "",                 // cookie "key" and subscription token
    var classLevel: Int = 0,
    var classExpire: String = "",           // "yyyy-MM-dd HH:mm:ss"
    var trafficTotal: Long = 10L * 1024 * 1024 * 1024, var trafficUsed: Long = 0,
    var defaultProxy: String = "",
    var pcSub: String = "", var androidSub: MutableList<String> = mutableListOf(),
    var lastCheckinDate: String = "",       // "yyyy-MM-dd" of the last check-in, "" if never
    var regDate: String = "",
)

data class Line(
    var name: String,
    var server: String = "127.0.0.1",
    var minClass: Int = 0,
    var text: String = "正常",
    var color: String = "#4CAF50",
)

/** What /v1/broadcast returns as data; field names are the app's NoticeInfo names. */
data class Notice(
    var title: String = "系统公告",
    var content: String = "欢迎使用本服务，祝您使用愉快！",
    var broad_show: Int = 1,
    var broad_url: String = "",
    var version_code: Int = 1,
    var description: String = "修复已知问题，提升稳定性。",
    var download: String = "https://example.com/app-release.apk",
    var bootstrap_show: String = "0", var bootstrap_img: String = "", var bootstrap_url: String = "",
)

/** Values served by /user/api (besides url and email_yanzheng, which come from the server). */
class UserApiSettings(
    var qq: String = "", var email: String = "", var qiandao: String = "", var qiandao_time: String = "", var five: String = "60",
)

class PanelServer(private val port: Int = 0) {
    private class Reply(val status: Int, val body: String, val type: String, val cookies: List<String> = emptyList())

    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val emailCodes = mutableMapOf<String, String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var url: String = ""
        private set
    @Volatile var emailVerification: Boolean = false
    @Volatile var killSwitch: String = "open"
    @Volatile var notice: Notice = Notice()
    @Volatile var defaultGroup: String = "节点选择"
    val userApi = UserApiSettings()
    val config: JsonObject = JsonObject().apply {
        add("nav", JsonArray().apply {
            add(nav("公告", "/user/announcement"))
            add(nav("邀请好友", "/user/invite"))
        })
        add("levelDesc", JsonObject().apply {
            addProperty("l0", "免费用户"); addProperty("l1", "普通会员")
            addProperty("l2", "高级会员"); addProperty("l3", "至尊会员")
        })
        add("online", JsonObject().apply { addProperty("enable", true) })
    }
    val lines: MutableList<Line> = Collections.synchronizedList(mutableListOf(
        Line("香港 01"), Line("日本 02"), Line("美国 03"),
        Line("新加坡 04", minClass = 1, text = "VIP专享", color = "#FF9800"),
    ))
    val users: MutableList<User> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): PanelServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val ex = Executors.newFixedThreadPool(4)
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = ex
        url = "http://127.0.0.1:${s.address.port}"
        synchronized(users) { users.filter { it.pcSub.isEmpty() }.forEach { fillSubs(it) } }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null; executor = null
    }

    fun addUser(email: String, password: String, name: String = email.substringBefore('@')): User = synchronized(users) {
        val now = LocalDateTime.now()
        val user = User(
            email, password, name,
            uid = (users.maxOfOrNull { it.uid } ?: 0) + 1,
            token = UUID.randomUUID().toString().replace("-", ""),
            classExpire = now.plusDays(30).format(TIME),
            defaultProxy = defaultGroup,
            regDate = now.format(TIME),
        )
        fillSubs(user)
        users.add(user)
        user
    }

    fun lastEmailCode(email: String): String? = synchronized(users) { emailCodes[email.trim().lowercase()] }

    // ---------------------------------------------------------------- HTTP plumbing

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val path = ex.requestURI.path ?: "/"
            requests.add("$method $path")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = if (method == "POST") parseForm(body) else emptyMap()
            val cookies = parseCookies(ex.requestHeaders["Cookie"]?.joinToString(";"))
            val ip = ex.remoteAddress?.address?.hostAddress ?: "127.0.0.1"
            val reply = synchronized(users) { route(method, path, form, cookies, ip) }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            try { ex.sendResponseHeaders(500, -1L) } catch (ignored: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun route(method: String, path: String, form: Map<String, String>, cookies: Map<String, String>, ip: String): Reply {
        val known = path in GET_PATHS || path in POST_PATHS || path in PAGES || path.startsWith("/link/")
        if (!known) return Reply(404, "Not Found", TEXT)
        if (method != (if (path in POST_PATHS) "POST" else "GET")) return Reply(405, "Method Not Allowed", TEXT)
        return when (path) {
            "/v1/init" -> Reply(200, url, TEXT)
            KILL_SWITCH_PATH -> Reply(200, killSwitch, TEXT)
            "/auth/send" -> plain(sendCode(form))
            "/auth/register" -> plain(register(form))
            "/v1/login" -> login(form, ip)
            "/v1/userinfo" -> withUser(cookies, true) { encrypted(ok(userInfo(it))) }
            "/v1/online" -> withUser(cookies, true) { encrypted(ok(online(it))) }
            "/user/apicheckin" -> withUser(cookies, false) { plain(checkin(it)) }
            "/user/api" -> plain(userApiJson())
            "/v1/config" -> plain(config)
            "/v1/broadcast" -> encrypted(ok(gson.toJsonTree(notice)))
            else -> PAGES[path]?.let { page(it) } ?: subscription(path)
        }
    }

    private fun plain(o: JsonElement) = Reply(200, gson.toJson(o), JSON)

    private fun encrypted(o: JsonElement): Reply {
        val raw = RC4Util.RC4Base(gson.toJson(o).toByteArray(Charsets.UTF_8), RC4_KEY)
        return Reply(200, Base64.getEncoder().encodeToString(raw), TEXT)
    }

    private fun page(title: String) =
        Reply(200, "<html><head><title>$title</title></head><body><h1>$title</h1></body></html>", "text/html; charset=utf-8")

    private fun ok(data: JsonElement) = JsonObject().apply {
        addProperty("code", 200); addProperty("info", ""); add("data", data)
    }

    private fun fail(code: Int, info: String, plainStyle: Boolean = false) = JsonObject().apply {
        addProperty("code", code); addProperty("info", info); add("data", JsonNull.INSTANCE)
        if (plainStyle) { addProperty("ret", 0); addProperty("msg", info) }
    }

    private fun ret(ret: Int, msg: String) = JsonObject().apply { addProperty("ret", ret); addProperty("msg", msg) }

    /** uid + key cookies must name a user whose token is key: none/unknown uid → 401, wrong key → 403. */
    private inline fun withUser(cookies: Map<String, String>, encrypt: Boolean, block: (User) -> Reply): Reply {
        val uid = cookies["uid"]?.toIntOrNull()
        val key = cookies["key"]
        val user = if (uid == null || key.isNullOrEmpty()) null else users.firstOrNull { it.uid == uid }
        val error = when {
            user == null -> fail(401, "未登录或登录已过期，请重新登录", !encrypt)
            user.token != key -> fail(403, "登录凭证无效，请重新登录", !encrypt)
            else -> return block(user)
        }
        return if (encrypt) encrypted(error) else plain(error)
    }

    // ---------------------------------------------------------------- endpoints

    private fun sendCode(form: Map<String, String>): JsonObject {
        val email = form["email"].orEmpty().trim()
        return when {
            !emailVerification -> ret(0, "未开启邮箱验证")
            !EMAIL.matches(email) -> ret(0, "邮箱格式不正确")
            findUser(email) != null -> ret(0, "此邮箱已经注册")
            else -> {
                // The reply says the code was mailed, but this stub sends no mail: the code only
                // stays in emailCodes, keyed by the lower-cased address, where lastEmailCode reads
                // it back.
                emailCodes[email.lowercase()] = Random.nextInt(100000, 1000000).toString()
                ret(1, "验证码已发送至您的邮箱")
            }
        }
    }

    private fun register(form: Map<String, String>): JsonObject {
        val name = form["name"].orEmpty().trim()
        val email = form["email"].orEmpty().trim()
        val passwd = form["passwd"].orEmpty()
        val code = form["emailcode"].orEmpty().trim()
        return when {
            name.isEmpty() -> ret(0, "昵称不能为空")
            email.isEmpty() -> ret(0, "邮箱不能为空")
            !EMAIL.matches(email) -> ret(0, "邮箱格式不正确")
            passwd.isEmpty() -> ret(0, "密码不能为空")
            passwd != form["repasswd"].orEmpty() -> ret(0, "两次输入的密码不一致")
            findUser(email) != null -> ret(0, "此邮箱已经注册")
            emailVerification && code.isEmpty() -> ret(0, "请填写邮箱验证码")
            emailVerification && emailCodes[email.lowercase()] != code -> ret(0, "邮箱验证码不正确")
            else -> {
                emailCodes.remove(email.lowercase())
                addUser(email, passwd, name)
                ret(1, "注册成功")
            }
        }
    }

    private fun login(form: Map<String, String>, ip: String): Reply {
        val email = form["username"].orEmpty().trim()
        val password = form["password"].orEmpty()
        if (email.isEmpty() || password.isEmpty()) return encrypted(fail(400, "邮箱或密码不能为空"))
        val user = findUser(email)
        if (user == null || user.password != password) return encrypted(fail(400, "邮箱或密码错误"))
        val expireIn = System.currentTimeMillis() / 1000 + 7 * 24 * 3600
        val cookies = listOf("uid=${user.uid}", "email=${user.email}", "key=${user.token}", "ip=$ip", "expire_in=$expireIn")
            .map { "$it; Path=/" }
        val body = JsonObject().apply {
            addProperty("code", 200); addProperty("info", "登录成功"); add("data", userInfo(user))
        }
        return encrypted(body).let { Reply(it.status, it.body, it.type, cookies) }
    }

    private fun userInfo(u: User) = JsonObject().apply {
        addProperty("true_name", u.name)
        addProperty("username", u.email)
        add("traffic", JsonObject().apply { addProperty("total", u.trafficTotal); addProperty("used", u.trafficUsed) })
        addProperty("last_checkin", u.lastCheckinDate)
        addProperty("reg_date", u.regDate)
        addProperty("balance", "0.00")
        addProperty("class", u.classLevel)
        addProperty("class_expire", u.classExpire)
        addProperty("node_speedlimit", "0")
        addProperty("node_connector", "0")
        addProperty("defaultProxy", u.defaultProxy)
        addProperty("pc_sub", u.pcSub)
        add("android_sub", JsonArray().apply { u.androidSub.forEach { add(it) } })
    }

    private fun online(u: User) = JsonObject().apply {
        synchronized(lines) {
            lines.forEach { line ->
                add(line.name, JsonObject().apply {
                    addProperty("available", u.classLevel >= line.minClass)
                    addProperty("text", line.text)
                    addProperty("color", line.color)
                })
            }
        }
    }

    private fun checkin(u: User): JsonObject {
        val today = LocalDate.now().toString()
        if (u.lastCheckinDate == today) return ret(0, "今天已经签到过了").apply { addProperty("code", 200) }
        val mb = Random.nextInt(10, 101)
        u.trafficTotal += mb * 1024L * 1024L
        u.lastCheckinDate = today
        return ret(1, "签到成功，获得了 $mb MB 流量").apply { addProperty("code", 200) }
    }

    private fun userApiJson() = JsonObject().apply {
        addProperty("code", 200)
        add("data", JsonObject().apply {
            addProperty("url", url)
            addProperty("qq", userApi.qq)
            addProperty("email", userApi.email)
            addProperty("qiandao", userApi.qiandao)
            addProperty("qiandao_time", userApi.qiandao_time)
            addProperty("email_yanzheng", if (emailVerification) "1" else "0")
            addProperty("five", userApi.five)
        })
    }

    /** GET /link/<token>[?clash=N]: a Clash profile built from [lines] for that user. */
    private fun subscription(path: String): Reply {
        val token = path.removePrefix("/link/").substringBefore('/')
        val user = users.firstOrNull { token.isNotEmpty() && it.token == token } ?: return Reply(404, "Not Found", TEXT)
        val names = synchronized(lines) { lines.toList() }
        val group = user.defaultProxy.ifEmpty { defaultGroup }
        val auto = if (group == "自动选择") "自动测速" else "自动选择"
        val members = if (names.isEmpty()) listOf("DIRECT") else names.map { it.name }
        val y = StringBuilder()
        y.append("port: 7890\nsocks-port: 7891\nallow-lan: false\nmode: rule\nlog-level: info\n")
        y.append(if (names.isEmpty()) "proxies: []\n" else "proxies:\n")
        names.forEachIndexed { i, line ->
            y.append("  - name: ${q(line.name)}\n    type: ss\n    server: ${q(line.server)}\n")
            y.append("    port: ${10001 + i}\n    cipher: aes-128-gcm\n    password: ${q(user.token)}\n")
        }
        y.append("proxy-groups:\n")
        y.append("  - name: ${q(group)}\n    type: select\n    proxies:\n")
        members.forEach { y.append("      - ${q(it)}\n") }
        y.append("  - name: ${q(auto)}\n    type: url-test\n    url: \"http://www.gstatic.com/generate_204\"\n")
        y.append("    interval: 300\n    proxies:\n")
        members.forEach { y.append("      - ${q(it)}\n") }
        y.append("rules:\n  - ${q("MATCH,$group")}\n")
        return Reply(200, y.toString(), "text/yaml; charset=utf-8")
    }

    // ---------------------------------------------------------------- helpers

    private fun fillSubs(u: User) {
        if (url.isEmpty()) return
        u.pcSub = "$url/link/${u.token}?clash=2"
        u.androidSub = mutableListOf("$url/link/${u.token}?clash=1", "$url/link/${u.token}?clash=3")
    }

    private fun findUser(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun nav(desc: String, link: String) = JsonObject().apply { addProperty("desc", desc); addProperty("link", link) }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun parseCookies(header: String?): Map<String, String> = (header ?: "").split(';')
        .map { it.trim() }.filter { it.contains('=') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    companion object {
        const val RC4_KEY = "RC4_KEY_PLACEHOLDER"
        const val KILL_SWITCH_PATH = "/example-owner/link/master/love"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val JSON = "application/json; charset=utf-8"
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val EMAIL = Regex("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")
        private val POST_PATHS = setOf("/auth/send", "/auth/register", "/v1/login")
        private val GET_PATHS = setOf(
            "/v1/init", KILL_SWITCH_PATH, "/v1/userinfo", "/v1/online", "/user/apicheckin",
            "/user/api", "/v1/config", "/v1/broadcast",
        )
        private val PAGES = mapOf(
            "/" to "首页", "/user" to "用户中心", "/user/shop" to "商店", "/user/invite" to "邀请好友",
            "/user/ticket" to "工单", "/user/announcement" to "公告", "/password/reset" to "重置密码",
            "/tos" to "服务条款",
        )
    }
}
