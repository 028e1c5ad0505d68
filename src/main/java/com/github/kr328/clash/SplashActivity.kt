/*
 * Runs the launch screen. It checks a remote flag, finds the server base URL, loads the remote
 * config and then logs in automatically or opens the login screen. initData runs first: it asks
 * three entrance endpoints in turn and keeps the answers that are http(s) URLs, then tries a spare
 * entrance, then the cached lastServerUrl, and shows a blocking dialog if all of these fail. Once
 * Domain.BASE_URL is set, a message to handler fetches the config and asks for storage permission.
 * When permission is granted, autoLogin stores MainApplication.userApi and then opens
 * NewAccelerateActivity or LoginActivity. initView shows a start image from cached settings,
 * separately from this chain.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserApi
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.github.kr328.clash.utils.RC4Util
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.whaleonsky.kitevpnm.R

import java.io.IOException
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class  SplashActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    /**
     * Nothing in this class changes time, so the check in handleMessage passes on every message
     * while it holds 3.
     */
    var time = 3
    companion object{
        /**
         * Lives in the companion object, so all instances share it and it lasts beyond one
         * activity. It drops by one on each failed config fetch and resets on success. Starting
         * from 3, the test sees 3, 2, 1 and then 0, so a run of failures makes four requests in
         * total and leaves the value at -1. A later instance then gets no retries until a fetch
         * succeeds.
         */
        var retryTime = 3
    }
    /**
     * The start image is cached in memory and on disk, stretched to fill the view, and faded in
     * over 100 ms.
     */
    val mOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)//是否内存中对图片进行缓存
            .cacheOnDisk(true)//是否硬盘中对图片进行缓存
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .displayer(FadeInBitmapDisplayer(100))
            .build()
    /**
     * Messages reach this handler only after Domain.BASE_URL has been set in initData, so
     * getConfig and autoLogin always see a resolved base URL. It is built with no looper argument
     * while the activity is constructed, so handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if(time == 3){
                getConfig()
            }

            // autoLogin runs only once storage permission is granted. onDenied does nothing, so a
            // denial leaves the splash screen showing with no way forward.
            PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        autoLogin()
                    }

                    override fun onDenied() {

                    }
                })
                .request()

        }
    }

    /**
     * Requests /v1/config from Domain.BASE_URL, or from the cached lastServerUrl when that is
     * empty. If the body is not valid JSON, the error is logged and MainApplication.config keeps
     * its old value. retryTime is still reset, because the request itself succeeded.
     */
    private fun getConfig() {
        OkHttpUtils.getDataAsynFromNet((if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL) + "/v1/config", object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, string: String) {
                try {
                    MainApplication.config = JsonParser.parseString(string).asJsonObject
                } catch (e: Exception) {
                    Log.d("SplashActivity","get config: $e")
                }
                retryTime = 3
            }

            override fun failed(call: Call, e: IOException) {
                //如果失败一次重新就获取一次config
                if (retryTime-- > 0) {
                    getConfig()
                }
            }
        })
    }

    /**
     * Works in two steps. The user API details are fetched on the IO dispatcher and assigned to
     * MainApplication.userApi. Because withContext suspends, login starts only after that
     * assignment. userApi becomes null if the request throws, is not successful, or the body does
     * not report code 200.
     */
    private fun autoLogin() {
        val username = SPUtils.getInstance().getString("username")
        val password = SPUtils.getInstance().getString("password")
        launch {
            MainApplication.userApi =  withContext(Dispatchers.IO){
                var userInfo: UserApi? = null
                var response: Response? = null
                try {
                    // Any exception is swallowed and response stays null, which leads to a null
                    // userApi.
                    response = OkHttpUtils.getDataSynFromNet(Domain.getUserApi())
                } catch (e: Exception) {}

                if (response != null && response.isSuccessful) {
                    val strData = response.body()?.string() ?: ""
                    // A body that cannot be parsed becomes an empty object, so optInt returns 0
                    // and the code check fails.
                    val dataJson = try { JSONObject(strData) } catch (e: JSONException) { JSONObject() }
                    val code = dataJson.optInt("code")
                    val data = dataJson.optJSONObject("data")
                    if (code == 200) {
                        // If data is missing, every field is null. If data exists but lacks a key,
                        // optString gives an empty string for that field.
                        userInfo = UserApi(
                            data?.optString("url"),
                            data?.optString("qq"),
                            data?.optString("email"),
                            data?.optString("qiandao"),
                            data?.optString("qiandao_time"),
                            data?.optString("email_yanzheng"),
                            data?.optString("five")
                        )
                    }
                }

                userInfo
            }

            // Auto-login needs both the stored username and the stored password. If either is
            // empty, the user goes straight to the login screen.
            if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                findViewById<TextView>(R.id.tvSkip).setText(R.string.auto_logining)
                val params = java.util.HashMap<String, String>()
                params["username"] = username
                params["password"] = password
                OkHttpUtils.postDataAsynToNet(Domain.getLoginUrl(), params, object : OkHttpUtils.MyNetCall {
                    // On code 200 the parsed UserInfo goes to NewAccelerateActivity, and any other
                    // code goes to LoginActivity. In both cases res.info is shown and the splash
                    // screen finishes. An empty body makes Gson return null, so res.code throws,
                    // and the catch below sends the user to LoginActivity.
                    override fun success(response: Response, string: String) {
                        try {
                            LogUtils.d("SplashActivity","登录返回值：" + string)
                            val res: BaseResponse<UserInfo> = GsonUtils.getGson().fromJson(string, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                            if (res.code == 200) {
                                startActivity(Intent(mActivity, NewAccelerateActivity::class.java).apply {
                                    putExtra("userInfo", res.data)
                                })
                            } else {
                                startActivity(Intent(mActivity, LoginActivity::class.java))
                            }
                            ToastUtils.showShort(res.info)
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ToastUtils.showShort(R.string.network_error)
                            startActivity(Intent(mActivity, LoginActivity::class.java))
                            finish()
                        }
                    }

                    override fun failed(call: Call, e: IOException) {
                        ToastUtils.showShort(R.string.network_error)
                        startActivity(Intent(mActivity, LoginActivity::class.java))
                        finish()
                    }
                })
            } else {
                startActivity(Intent(mActivity, LoginActivity::class.java))
                finish()
            }

        }
    }

    /**
     * Unqualified async relies on the activity being a CoroutineScope. The GET runs on the IO
     * dispatcher, and the trimmed body is the result. It returns an empty string when the call
     * throws or the status is not successful, and callers then discard the result. Callers also
     * reject any result that is not an http(s) URL.
     */
    suspend fun getBaseUrlFromEntrance(entranceUrl: String):String{
        val deferred = async(Dispatchers.IO) {
            LogUtils.d("请求入口地址: " + entranceUrl)

            var response: Response? = null

            try {
                response = OkHttpUtils.getDataSynFromNet(entranceUrl)
            } catch (e: Exception) {
            }

            val url = if (response != null && response.isSuccessful) {
                response.body()?.string()?.trim() ?: ""
            } else {
                LogUtils.d("入口检测连接返回错误")
                // Only the unsuccessful response is closed here; on success, reading the body with
                // string() consumes it.
                response?.close()
                ""
            }
            url
        }
        return deferred.await()
    }
    /**
     * isAvailable defaults to true. Once it is stored as false, every later launch finishes at
     * once without any network work.
     */
    override fun initData(savedInstanceState: Bundle?) {

        val isAvailable = SPUtils.getInstance().getBoolean("isAvailable",true)
        if(isAvailable){
            // If the fetched text starts with the given prefix, the flag is saved as false and the
            // process exits. A failed fetch is only logged, and startup carries on.
            OkHttpUtils.getDataAsynFromNet("https://raw.githubusercontent.com/example-owner/link/master/love", object : OkHttpUtils.MyNetCall {
                override fun success(response: Response, string: String) {
                    LogUtils.d("SplashActivity", string)
                    if (string.startsWith("china")) {
                        SPUtils.getInstance().put("isAvailable", false)
                        ActivityUtils.finishAllActivities()
                        System.exit(0)
                    }
                }

                override fun failed(call: Call, e: IOException) {
                    LogUtils.d("SplashActivity", e.toString())
                }
            })

            findViewById<TextView>(R.id.tvSkip).setText(R.string.initializing)

            // Each await finishes before the next entrance is asked, so in the worst case the wait
            // is the sum of all three timeouts.
            launch {
                //依次读取入口地址
                val interfaceUrl1 = getBaseUrlFromEntrance("https://entrance-1.example/v1/init")

                val interfaceUrl2 = getBaseUrlFromEntrance("https://entrance-2.example/v1/init")

                val interfaceUrl3 = getBaseUrlFromEntrance("https://entrance-3.example/v1/init")

                val interfaceUrlList = listOf<String>(interfaceUrl1, interfaceUrl2, interfaceUrl3)
                val interfaceUrls = mutableListOf<String>()
                for (interfaceUrl in interfaceUrlList) {
                    if (interfaceUrl.isNotEmpty() && (interfaceUrl.startsWith("https://") || interfaceUrl.startsWith("http://"))) {
                        interfaceUrls.add(interfaceUrl)
                    }
                }

                if (interfaceUrls.isNotEmpty()) {
                    // With two valid answers, each is chosen about half the time on a given
                    // launch.
                    Domain.BASE_URL = interfaceUrls.random()

                    // BASE_URL cannot be empty after the filter, so the URL itself is cached. The
                    // true argument commits the write synchronously, so the next launch can rely
                    // on it.
                    SPUtils.getInstance().put("lastServerUrl", if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL,true)

                    LogUtils.log(Log.DEBUG,"SplashActivity","base url:${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL}")

                    handler.sendEmptyMessage(0)
                } else {
                    //读取备用入口地址
                    val spareInterfaceUrl = getBaseUrlFromEntrance("https://entrance-4.example/v1/init")

                    if(spareInterfaceUrl.isNotEmpty() && (spareInterfaceUrl.startsWith("https://") || spareInterfaceUrl.startsWith("http://"))){
                        Domain.BASE_URL = spareInterfaceUrl

                        SPUtils.getInstance().put("lastServerUrl", if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL,true)

                        LogUtils.log(Log.DEBUG,"SplashActivity","base url:${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL}")

                        handler.sendEmptyMessage(0)
                    } else {
                        // This is the URL saved by an earlier launch that resolved successfully.
                        val lastServerUrl = SPUtils.getInstance().getString("lastServerUrl","")

                        // With no source left, the user cannot cancel the dialog, and OK closes
                        // the screen.
                        if(lastServerUrl.isNullOrEmpty()){
                            AlertDialog.Builder(mActivity).apply {
                                setTitle(R.string.tips)
                                setMessage(R.string.init_error)
                                setPositiveButton(R.string.ok,DialogInterface.OnClickListener { dialog, which ->
                                    finish()
                                })
                                setCancelable(false)
                                show()
                            }
                        }else{
                            //读取缓存的入口地址
                            Domain.BASE_URL = lastServerUrl.trim()
                            // Continues startup with the cached URL, so config and login still run
                            // while no entrance is reachable.
                            handler.sendEmptyMessage(0)
                        }
                    }
                }
            }
        }else{
            finish()
        }

    }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {

        LogUtils.d("RC4加密:"+Base64.encodeToString(RC4Util.RC4Base("123456".toByteArray(Charset.forName("UTF-8")), "YOUR_RC4_KEY"),Base64.DEFAULT))

        // The switch defaults to on. The image is requested only when the switch is on and a URL
        // is cached.
        val startImgSwitch = SPUtils.getInstance().getBoolean("startImgSwitch",true)
        val startImgUrl = SPUtils.getInstance().getString("startImgUrl","")
        val startImgLinkUrl = SPUtils.getInstance().getString("startImgLinkUrl","")
        findViewById<TextView>(R.id.tvVersion).setText("v${AppUtils.getAppVersionName()}")

        if (startImgSwitch && !StringUtils.isEmpty(startImgUrl)) {
            ImageLoader.getInstance().loadImage(startImgUrl, mOptions, object : ImageLoadingListener {
                override fun onLoadingStarted(s: String?, view: View?) {}

                // On failure nothing changes, so the default background stays visible.
                override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {}

                // Replaces the default background with the loaded bitmap. A tap opens
                // startImgLinkUrl with ACTION_VIEW, and only when that link is not empty.
                override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
                    findViewById<ImageView>(R.id.ivStartBg).setImageBitmap(bitmap)
                    findViewById<RelativeLayout>(R.id.rlDefaultBg).setVisibility(View.GONE)
                    findViewById<ImageView>(R.id.ivStartBg).setVisibility(View.VISIBLE)
                    findViewById<ImageView>(R.id.ivStartBg).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (!StringUtils.isEmpty(startImgLinkUrl)) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(startImgLinkUrl)))
                            }
                        }
                    })
                }

                override fun onLoadingCancelled(s: String?, view: View?) {}
            })
        }
    }

}
