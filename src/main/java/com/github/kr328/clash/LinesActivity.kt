/*
 * Lists the proxies of the one group named by the launching intent, lets the user pick one, and
 * hands the chosen name back to the caller. While the VPN is off, start-up and the refresh menu
 * item do three things: fetch an online status object that labels each row, re-download the active
 * profile, and reload the core. After a successful download the profile's YAML is also read for
 * each proxy's server address, and the list is rebuilt. The adapter chooses a flag by matching the
 * proxy name and a status from the online object. While the VPN is off it also pings each server
 * in the background to show its delay. Two mutexes keep list refreshes and profile downloads from
 * overlapping; calls that arrive while a lock is held are dropped, not queued.
 */
package com.github.kr328.clash

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.mergePrefix
import com.github.kr328.clash.pipeline.sort
import com.github.kr328.clash.pipeline.toAdapterElement
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.withClash
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParser
import com.stealthcopter.networktools.ping.PingResult
import com.whaleonsky.kitevpnm.BuildConfig
import com.whaleonsky.kitevpnm.R
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * Rows are ProxyAdapter.ProxyInfo items taken from the core's proxy groups; selecting one changes
 * the core's selection and closes the screen.
 */
class LinesActivity : BaseActivity() {
    /**
     * Assigned in initView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var linesAdapter: LinesAdapter
    /**
     * Held by refreshList for the whole core query plus 500 ms, so refresh calls made in that time
     * return at once.
     */
    val refreshMutex = Mutex()
    /**
     * Held by startUpdate from before the profile lookup until the download result is handled, so
     * a second update is turned away, with a toast only when isNotice is true.
     */
    val downloadMutex = Mutex()
    /**
     * Group whose members are listed and whose selection is changed; initData reads it from the
     * intent.
     */
    lateinit var defaultProxyGroup: String
    private val lineStatusEnable by lazy { BuildConfig.UI_LINE_STATUS }

    /**
     * Reads the active profile's YAML file and refills AccelerateActivity.proxyServerAddress with
     * name-to-server pairs, which onBindViewHolder uses to decide which rows to ping. Parsing runs
     * on the IO dispatcher. The resulting boolean only picks which log line is written. With no
     * active profile nothing happens.
     */
    private fun getProxyServerAddress() {
        launch {
            withProfile {
                val activeProfile = queryActive() ?: return@withProfile
                val targetFile = getMActivity().resolveProfileFile(activeProfile.id)
                if (targetFile.exists()) {
                    LogUtils.dTag("AccelerateActivity", "配置文件路径" + targetFile.absolutePath)
                    val isGetProxies = withContext(Dispatchers.IO) {
                        // SafeConstructor builds only standard YAML types such as maps, lists and
                        // scalars, so a document whose root is not a map becomes null here.
                        val yaml = Yaml(SafeConstructor(LoaderOptions()))
                        // A read or parse failure is logged and turned into null, which ends the
                        // block with false.
                        val contentMap = try {
                            FileInputStream(targetFile).use { yaml.load<Any>(it) } as? Map<*, *>
                        } catch (e: Exception) {
                            LogUtils.dTag("LinesActivity", "解析订阅文件出错" + e.toString())
                            null
                        }
                        contentMap ?: return@withContext false
                        // The list under "Proxy" wins; when it is missing, not a list or empty,
                        // "proxies" is used instead. For example, {Proxy: [], proxies: [a]} yields
                        // [a].
                        val proxies = (contentMap["Proxy"] as? List<*>).takeIf { !(it.isNullOrEmpty()) }
                            ?: (contentMap["proxies"] as? List<*>) ?: return@withContext false
                        // An empty list ends the block before the clear below, so the previous
                        // addresses stay in place.
                        proxies.takeIf { !(it.isNullOrEmpty()) } ?: return@withContext false
                        // Cleared only once a non-empty list is found, so names gone from the
                        // profile do not linger.
                        AccelerateActivity.proxyServerAddress.clear()
                        for (proxy in proxies) {
                            // Each entry must be a map. A name given as a number is read as text, as
                            // the engine reads it; an entry without a name or server is skipped.
                            proxy as Map<*, *>
                            val name = proxy["name"]?.toString() ?: continue
                            val server = proxy["server"]?.toString() ?: continue
                            // A later entry with the same name overwrites the earlier server.
                            if (name.isNotEmpty() && server.isNotEmpty()) {
                                AccelerateActivity.proxyServerAddress[name] = server
                            }
                        }
                        true
                    }
                    if (isGetProxies) {
                        LogUtils.dTag("AccelerateActivity", "配置文件proxyList=" + AccelerateActivity.proxyServerAddress)
                    } else {
                        LogUtils.dTag("AccelerateActivity", "未获取到代理列表")
                    }
                } else {
                    LogUtils.dTag("AccelerateActivity", "未获取到配置文件")
                }
            }
        }
    }

    /**
     * Built on first use and shared by every getOnlineConfig call; startUpdate makes its own
     * separate dialog.
     */
    val progressDialog: ProgressDialog by lazy {
        ProgressDialog(getMActivity()).apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            setMessage("正在更新节点信息...")
        }
    }

    /**
     * Fetches the online status JSON. On code 200 it stores the "data" object in
     * MainApplication.online, which convert and the click handler look up by proxy name, then
     * redraws every row. Showing and dismissing the dialog are wrapped in try so that a window
     * error does not stop the request.
     */
    fun getOnlineConfig() {
        try {
            // Overlapping calls reuse the one dialog instead of showing it twice.
            if (progressDialog.isShowing.not()) {
                progressDialog.show()
            }
        } catch (e: Exception) {
        }


        OkHttpUtils.getDataAsynFromNet(Domain.getOnlineUrl(), object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                try {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                } catch (e: Exception) {
                }
                try {

                    // A non-JSON body, a missing code field or a data value that is not an object
                    // lands in the catch, which shows a network error and closes the activity.
                    val data = JsonParser.parseString(result)
                    val resultObj = data.asJsonObject
                    val code = resultObj.get("code").asInt
                    // Any other code keeps the previous MainApplication.online and shows no
                    // message.
                    if (code == 200) {
                        MainApplication.online =
                            resultObj.get("data")
                                .asJsonObject
                        linesAdapter.notifyDataSetChanged()
                    }
                } catch (e: java.lang.Exception) {
                    Log.d("AccelerateActivity", "get online config: $e")
                    ToastUtils.showShort(R.string.network_error)
                    finish()
                }
            }

            // A transport failure only shows a toast; the activity stays open, unlike with an
            // unreadable body.
            override fun failed(call: Call, e: IOException) {
                try {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                } catch (e: Exception) {
                }
                ToastUtils.showShort(R.string.network_error)
            }

        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A missing extra becomes the empty string, which closes the activity.
        defaultProxyGroup = intent?.getStringExtra("defaultProxyGroup") ?: ""
        if (defaultProxyGroup == "") {
            finish()
        }
        refreshList()

        // While the VPN runs, neither the status fetch nor the profile download happens, so the
        // list shows what the running core reports.
        if (!Broadcasts.vpnRunning) {
            getOnlineConfig()
            startUpdate(false)
        }

    }

    /**
     * Inner, so it can reach the activity's resources when coloring the delay text.
     */
    inner class LinesAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.layout_lines_item) {
        /**
         * Each alternative is a key of countries, so any match finds a flag.
         */
        val regex =
            "(美国|香港|新加|日本|回国|中国|台湾|菲律|俄罗|韩国|德国" + "|英国|法国|越南|印度|印尼|澳门|马来|荷兰|罗马|澳大)"
        val pattern: Pattern = Pattern.compile(regex)
        val countries = mapOf(
            "美国" to R.drawable.us,
            "香港" to R.drawable.hk,
            "新加" to R.drawable.sg,
            "日本" to R.drawable.jp,
            "回国" to R.drawable.cn,
            "中国" to R.drawable.cn,
            "台湾" to R.drawable.tw,
            "菲律" to R.drawable.ph,
            "俄罗" to R.drawable.ru,
            "韩国" to R.drawable.kr,
            "德国" to R.drawable.de,
            "英国" to R.drawable.gb,
            "法国" to R.drawable.fr,
            "越南" to R.drawable.vn,
            "印度" to R.drawable.`in`,
            "印尼" to R.drawable.id,
            "澳门" to R.drawable.mo,
            "马来" to R.drawable.my,
            "荷兰" to R.drawable.nl,
            "罗马" to R.drawable.ro,
            "澳大" to R.drawable.au
        )

        /**
         * Keeps a reference taken when the adapter is built; getProxyServerAddress changes that
         * map in place with clear and set, so its updates show up here.
         */
        val proxyServerAddress = AccelerateActivity.proxyServerAddress

        override fun convert(holder: BaseViewHolder, item: Any?) {
            val info = item as ProxyAdapter.ProxyInfo?
            if (info != null) {
                // find takes the first match anywhere in the name; for example "HK 香港 01" gives
                // "香港" and the hk flag. A name with no match leaves rs empty, which is not a key,
                // so the launcher icon is used.
                val matcher = pattern.matcher(info.name)
                var rs = ""
                if (matcher.find()) {
                    rs = matcher.group()
                }
                val flag = if (countries.containsKey(rs)) {
                    countries[rs]
                } else {
                    R.mipmap.ic_launcher
                }
                val view = holder.getView<CircleImageView>(R.id.ivFlag)
                view.setImageResource(flag!!)
                holder.setText(R.id.tvName, info.name)
                // If the online object or this proxy's entry is missing, the row shows the unknown
                // text in the high-delay color.
                val infoJson = MainApplication.online?.get(info.name)?.asJsonObject
                if (infoJson != null) {
                    val lineStatus = infoJson.get("available")
                    // Only an explicit false for "available" shows the VIP-only label. A missing
                    // field or true uses the entry's own text and color. Both must then be
                    // present, and color must be a string Color.parseColor accepts, such as
                    // "#FF0000"; otherwise the call throws.
                    if (lineStatus != null && lineStatus.asBoolean.not()) {
                        val lineStatusView = holder.getView<TextView>(R.id.tvLineStatus)
                        lineStatusView.setText(R.string.only_vip)
                        holder.setTextColor(
                            R.id.tvLineStatus,
                            ColorUtils.getColor(R.color.delay_high)
                        )
                    } else {
                        val text = infoJson.get("text").asString
                        val colorStr = infoJson.get("color").asString
                        holder.setText(R.id.tvLineStatus, text)
                        holder.setTextColor(R.id.tvLineStatus, Color.parseColor(colorStr))
                    }

                } else {
                    holder.setTextColor(
                        R.id.tvLineStatus, ColorUtils.getColor(R.color.delay_high)
                    )
                    holder.setText(R.id.tvLineStatus, StringUtils.getString(R.string.unknown))
                }

                val radio = holder.getView<RadioButton>(R.id.radio)
                // Mirrors the item's active flag; the click handler rewrites these flags before
                // closing.
                radio.isChecked = info.active
            }
        }

        /**
         * After the normal bind, this starts a background ping of the row's server when the VPN is
         * off and the address map has the proxy's name. Rows without an address start no ping.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, positionStart: Int) {
            super.onBindViewHolder(holder, positionStart)
            if (!Broadcasts.vpnRunning) {
                val info = mData[positionStart] as ProxyAdapter.ProxyInfo
                if (proxyServerAddress.containsKey(info.name)) {
                    val addressRaw = proxyServerAddress[info.name]
                    if (addressRaw != null) {
                        val delayTextView = holder.getView<TextView>(R.id.tvDelay)
                        // The tag records which server the ping is for, so onSuccess can drop a
                        // result whose view has since been rebound to another row.
                        delayTextView.tag = addressRaw
                        object : ThreadUtils.SimpleTask<Any>() {
                            override fun doInBackground(): Any {
                                // Runs off the main thread because a host name may need a DNS
                                // lookup.
                                val address = InetAddress.getByName(addressRaw)
                                val pingResult = try {
                                    // The native ping, with a 3000 ms timeout, is tried first. An
                                    // interrupt marks the host unreachable without trying the
                                    // fallback.
                                    address.doNativePing(3000)
                                } catch (e: InterruptedException) {
                                    PingResult(address).apply {
                                        isReachable = false
                                        error = "Interrupted"
                                    }
                                } catch (e: Exception) {
                                    Log.v("AndroidNetworkTools", "Native ping failed, using java")
                                    // Any other failure falls back to InetAddress.isReachable with
                                    // the same timeout, timed with nanoTime. For example,
                                    // 42,000,000 ns elapsed gives a timeTaken of 42.0 ms.
                                    PingResult(address).apply {
                                        try {
                                            val pre = System.nanoTime()
                                            val reachable = address.isReachable(3000)
                                            val ping = System.nanoTime()
                                            timeTaken = (ping - pre) / 1000000f
                                            isReachable = reachable
                                            if (!reachable) {
                                                error = "Timed Out"
                                            }
                                        } catch (e: IOException) {
                                            isReachable = false
                                            error = "IOException: " + e.message
                                        }
                                    }
                                }
                                return pingResult
                            }

                            override fun onSuccess(result: Any) {
                                result as PingResult
                                // Fractional milliseconds are cut off, so 159.9 shows as 159ms and
                                // still counts as low.
                                val timeTaken: Int = result.timeTaken.toInt()
                                // The view may have been recycled for another server meanwhile
                                if (delayTextView.tag != addressRaw) {
                                    return
                                }
                                if (result.isReachable) {
                                    delayTextView.text = "${timeTaken}ms"
                                    // Under 160 ms uses the low color and 160 or more the mid
                                    // color; an unreachable host shows the timeout text in the
                                    // high color.
                                    if (timeTaken < 160) {
                                        delayTextView.setTextColor(resources.getColor(R.color.delay_low))
                                    } else
                                        delayTextView.setTextColor(resources.getColor(R.color.delay_mid))
                                } else {
                                    delayTextView.setText(R.string.time_out)
                                    delayTextView.setTextColor(resources.getColor(R.color.delay_high))
                                }
                            }

                        }.apply {
                            ThreadUtils.executeByCached(this)
                        }
                    }
                }
            }

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request 3 is the shop browser opened from the unavailable-line dialog; coming back
            // refetches the online status so rows and availability checks use fresh data.
            3 -> {
                getOnlineConfig()
            }
        }


    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = StringUtils.getString(R.string.select_lines)
        linesAdapter = LinesAdapter()
        linesAdapter.setOnItemClickListener { adapter, view, position ->
            val proxyInfo = adapter.getItem(position) as ProxyAdapter.ProxyInfo
            val available = MainApplication.online?.get(proxyInfo.name)?.asJsonObject?.get("available")
            // A proxy with no online entry or no "available" field counts as available; only an
            // explicit false blocks selection.
            val isAvailable = available?.asBoolean ?: true
            if (isAvailable.not()) {//不可用线路
                var builder = AlertDialog.Builder(getMActivity())
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.update_vip)
                builder.setNegativeButton(R.string.cancel, null)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    startActivityForResult(Intent(getMActivity(), BrowserActivity::class.java).apply {
                        putExtra(
                            "url",
                            "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL}/user/shop"
                        )
                    }, 3)
                }
                builder.show()
                return@setOnItemClickListener
            }
            if (proxyInfo.active.not()) {//点击的线路不为当前线路
                // The notice can show only while the stored flag is true. The flag is cleared
                // before the VPN check, so it is consumed even when the VPN is off.
                if (SPUtils.getInstance().getBoolean("isFirstChangeLine", false)) {
                    SPUtils.getInstance().put("isFirstChangeLine", false, true)
                    // With the VPN running, this first switch is refused and the activity closes
                    // without changing the selection.
                    if (Broadcasts.vpnRunning) {
                        val builder = AlertDialog.Builder(getMActivity())
                            .setTitle(getString(R.string.tips))
                            .setMessage("首次切换线路，需要断开连接后，然后切换线路！")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                                finish()
                            }
                        builder.show()
                        return@setOnItemClickListener
                    }
                }
                val curGroup = defaultProxyGroup
                val curNode = proxyInfo.name
                // The core is updated in a coroutine while the list update and finish below go
                // ahead without waiting for it.
                launch {
                    val proxyModeIndex = SPUtils.getInstance().getInt("proxyMode")
                    withClash {
                        // Both the group and GLOBAL are set to the node; only the order depends on
                        // the saved proxyMode, and mode 0 sets GLOBAL first.
                        if (proxyModeIndex != 0) {
                            setSelectProxy(curGroup, curNode)
                            setSelectProxy("GLOBAL", curNode)
                        } else {
                            setSelectProxy("GLOBAL", curNode)
                            setSelectProxy(curGroup, curNode)
                        }
                    }
                }

                // Every item is replaced by a copy that is active only at the clicked position;
                // for example, clicking index 2 of four items gives false, false, true, false.
                val mData = linesAdapter.data
                var curNodeName = ""
                for (i in mData.indices) {
                    if (position == i) {
                        curNodeName = (mData[i] as ProxyAdapter.ProxyInfo).name
                    }
                    val proxyInfo = (mData[i] as ProxyAdapter.ProxyInfo)
                        .copy(active = (position == i))
                    mData[i] = proxyInfo
                }
                linesAdapter.setNewData(mData)
                // The caller gets RESULT_OK with the clicked name under curNodeName. Clicking the
                // already active line skips this whole branch, so no result is set.
                setResult(
                    RESULT_OK, Intent().apply {
                        putExtra("curNodeName", curNodeName)
                    }
                )
                finish()
            }
        }
        findViewById<RecyclerView>(R.id.rvLines).apply {
            layoutManager = LinearLayoutManager(getMActivity())
            adapter = linesAdapter
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is added only when the base class agrees to show one.
        if (super.onCreateOptionsMenu(menu).not())
            return false

        menuInflater.inflate(R.menu.menu_lines, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item))
            return true

        when (item.itemId) {
            R.id.menuRefresh -> {
                // As at start-up, refresh runs only while the VPN is off. It refetches the status
                // and downloads the profile with isNotice false, so no busy toast or second dialog
                // appears.
                if (!Broadcasts.vpnRunning) {
                    getOnlineConfig()
                    startUpdate(false)
                } else {
                    ToastUtils.showLong("请在未加速状态下点击刷新!")
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_lines
    }

    /**
     * Queries the core for its general settings and all proxy groups, then merges and sorts them
     * with the UI settings. It shows the proxies of the group named defaultProxyGroup and scrolls
     * to the active one.
     */
    fun refreshList(delay: Boolean = false) {
        launch {
            if (refreshMutex.tryLock().not()) return@launch
            val general = withClash {
                queryGeneral()
            }
            LogUtils.dTag("LinesActivity", "原始general = " + general)
            val result = withClash {
                queryAllProxyGroups()
            }
            // Both pipelines start from the same query result: the merged one supplies the input
            // given to toAdapterElement, and the sorted one is what gets converted.
            val mergedPipeline = Pipeline(result, uiSettings).mergePrefix()
            val sortedPipeline = Pipeline(result, uiSettings).sort()
            val newList = sortedPipeline.toAdapterElement(mergedPipeline.input, general)
            LogUtils.dTag("LinesActivity", "newList = " + newList)
            println("newListJson=" + GsonUtils.getGson().toJson(newList))
            if (!newList.isNullOrEmpty()) {
                var selectedIdx = 0
                // If no group has the name, index 0 stays, so the first group's proxies are
                // listed; with duplicate names the last match wins.
                for ((index, item) in newList.withIndex()) {
                    if (item.name == defaultProxyGroup) {
                        selectedIdx = index
                    }
                }
                val currentList = newList[selectedIdx].proxies
                linesAdapter.setNewData(currentList)
                var curNodeIdx = 0
                // The last active item sets the scroll position; with none active the list scrolls
                // to the top.
                for ((index, item) in currentList.withIndex()) {
                    if (item.active) {
                        curNodeIdx = index
                    }
                }
                findViewById<RecyclerView>(R.id.rvLines).scrollToPosition(curNodeIdx)

            }
            // The lock stays held 500 ms after the list is set, so refreshes fired in that window
            // are ignored.
            delay(500)
            refreshMutex.unlock()
        }
    }

    /**
     * Downloads the active profile from its URI and overwrites the local profile file with the
     * body. It then reloads the core, re-reads the server addresses and refreshes the list.
     * isNotice controls the busy toast and whether a new progress dialog is shown.
     */
    private fun startUpdate(isNotice: Boolean) {
        launch {
            if (downloadMutex.tryLock().not()) {
                if (isNotice) {
                    ToastUtils.showShort("正在更新中,请稍后再试！")
                }
                return@launch
            }
            val activeProfile = withProfile { queryActive() }
            // With no active profile the lock is released and the update ends without any message.
            if (activeProfile == null) {

                downloadMutex.unlock()
                return@launch
            }

            val progressDialog = if (isNotice) {
                ProgressDialog(getMActivity()).apply {
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setMessage("正在更新节点信息...")
                    show()
                }
            } else null

            // Every failure inside this block becomes false: a bad URI, a network error, a non-2xx
            // status, a missing body or a write error.
            val result =
                withContext(Dispatchers.IO) {
                    try {
                        val request =
                            Request.Builder().url(activeProfile.uri.toString()).build()
                        val response =
                            OkHttpUtils.mOkHttpClient.newCall(request)
                                .execute()
                        if (response.isSuccessful) {

                            // The whole body is read into memory before the file is opened, so a
                            // failed read leaves the old file as it was.
                            val bytes = response.body()?.bytes() ?: return@withContext false
                            val targetFile = resolveProfileFile(activeProfile.id)
                            if (targetFile.exists().not())
                                targetFile.createNewFile()
                            // FileOutputStream truncates the existing file, so the new bytes
                            // replace its contents fully.
                            FileOutputStream(targetFile).use { fos ->

                                //把返回的数据流写入文件
                                fos.write(bytes)
                            }
                            true
                        } else {
                            response.close()
                            false
                        }
                    } catch (e: Exception) {
                        false
                    }


                }
            if (result) {
                // The reload comes first so the core uses the new file. getProxyServerAddress and
                // refreshList each launch their own coroutine and are not awaited before the
                // success toast.
                ReloadModule(getMActivity()).reload()
                getProxyServerAddress()
                refreshList()
                progressDialog?.dismiss()
                ToastUtils.showLong("更新节点成功!!!")

            } else {
                // On failure the progress dialog is dismissed and an alert shown, and the lock is
                // released before returning.
                progressDialog?.dismiss()
                val builder = AlertDialog.Builder(getMActivity())
                builder.setTitle(R.string.tips)
                builder.setCancelable(false)
                builder.setMessage("更新节点信息失败，请稍后重试或请重启示例应用或者联系客服")
                builder.setPositiveButton(R.string.ok, null)
                builder.show()
                downloadMutex.unlock()
                return@launch
            }
            downloadMutex.unlock()
        }
    }
}
