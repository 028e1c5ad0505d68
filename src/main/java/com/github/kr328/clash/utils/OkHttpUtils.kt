/*
 * Holds one shared OkHttp client for the app's HTTP calls: a blocking GET, an async GET and an
 * async form POST, with async results delivered on the main thread through MyNetCall. A custom
 * cookie jar saves chosen cookies from the login response into SPUtils preferences. getLocalCookie
 * rebuilds those cookies and the jar sends them back only to a few account endpoints. Async bodies
 * from URLs outside a fixed plain-text list are Base64-decoded and passed through RC4Util before
 * they reach success. MyNetCallImpl and CallbackWithDialog are callback bases: the first reacts to
 * result codes, the second manages a progress dialog.
 */
package com.github.kr328.clash.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.LoginActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.appcenter.http.HttpException
import com.whaleonsky.kitevpnm.R

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpUtils {
    /**
     * Assigned once in the init block, so it is ready as soon as OkHttpUtils is first used. Every
     * call shares it, so the connection pool and cookie jar are common to all requests.
     */
    lateinit var mOkHttpClient: OkHttpClient
    /**
     * Bound to the main looper, so every async callback posted through it runs on the UI thread,
     * where dialogs and views may be touched.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    init {

        //new client
        val builder = OkHttpClient.Builder()
        // A connect, read or write phase that exceeds 8 seconds ends the call, and this reaches
        // callers as onFailure and then failed with the IOException.
        builder.connectTimeout(8, TimeUnit.SECONDS)
        builder.readTimeout(8, TimeUnit.SECONDS)
        builder.writeTimeout(8, TimeUnit.SECONDS)
        builder.cookieJar(object :CookieJar{
            // Stored cookies are attached only when the full URL string exactly equals one of five
            // endpoints; every other URL gets an empty list. A query string or trailing slash
            // therefore means no cookies. The link URL's base falls back to the saved
            // Key.lastServerUrl when Domain.BASE_URL is empty, the same way the URL checks further
            // down build it.
            override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
                val result = mutableListOf<Cookie>()
                if (url.url().toString() == "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/v1/link" ||
                        url.url().toString() == Domain.getUserInfoUrl() ||
                        url.url().toString() == Domain.apicheckin() ||
                        url.url().toString() == Domain.getOnlineUrl() ||
                        url.url().toString() == Domain.getUserApi()){
                    result.addAll(getLocalCookie())
                }
                return result

            }

            // Only responses from the login URL are examined; cookies from any other response are
            // dropped and not kept anywhere.
            override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
                if (url.url().toString() == Domain.getLoginUrl()){
                    // Names are matched by prefix, so a cookie named "uid_x" would also be stored
                    // under cookie_uid, and a later match overwrites an earlier one. Each put
                    // passes true, SPUtils' commit flag, so values are written synchronously
                    // before the next request reads them.
                    for(c in cookies){
                        if(c.name().startsWith("uid")){
                            SPUtils.getInstance().put("cookie_uid",c.value(),true)
                            SPUtils.getInstance().put("cookie_uid_domain",c.domain(),true)

                        }else if(c.name().startsWith("email")){
                            SPUtils.getInstance().put("cookie_email",c.value(),true)
                            SPUtils.getInstance().put("cookie_email_domain",c.domain(),true)

                        }else if(c.name().startsWith("key")){
                            SPUtils.getInstance().put("cookie_key",c.value(),true)
                            SPUtils.getInstance().put("cookie_key_domain",c.domain(),true)

                        }else if(c.name().startsWith("ip")){
                            SPUtils.getInstance().put("cookie_ip",c.value(),true)
                            SPUtils.getInstance().put("cookie_ip_domain",c.domain(),true)

                        }else if(c.name().startsWith("expire_in")){
                            SPUtils.getInstance().put("cookie_expire_in",c.value(),true)
                            SPUtils.getInstance().put("cookie_expire_in_domain",c.domain(),true)

                        }
                    }

                }

            }

        })
        mOkHttpClient = builder.build()
    }



    /**
     * Contract for async results; both methods are always invoked on the main thread via handler.
     * success receives the body already read into a String, because the body stream can be read
     * only once and is consumed before the call.
     */
    interface MyNetCall{
        public fun failed(call: Call, e: IOException)
        public fun success(response: Response,result:String)
    }
    /**
     * Base for callbacks that need session-expiry handling; the code check below runs only when a
     * subclass's success calls super.success.
     */
    abstract class MyNetCallImpl(private val mActivity:BaseActivity) : MyNetCall{
        override fun failed(call: Call, e: IOException) {
            if (e is HttpException){

            }
        }

        override fun success(response: Response,result:String) {

            // Expects the result to be a JSON object with an integer "code"; non-JSON text or a
            // missing code throws here, on the main thread.
            val element = JsonParser.parseString(result)
            val code = element.asJsonObject["code"].asInt
            // On 401 or 403 a non-cancelable dialog leaves only one path: all preferences are
            // cleared (stored cookies included), every activity is finished, and LoginActivity is
            // started.
            if (code == 401 || code == 403){
                AlertDialog.Builder(mActivity).apply {
                    setTitle(R.string.tips)
                    setMessage(R.string.relogin)
                    setCancelable(false)
                    setPositiveButton(R.string.ok, { _, _ ->
                        SPUtils.getInstance().clear(true)
                        ActivityUtils.finishAllActivities()
                        ActivityUtils.startActivity(LoginActivity::class.java)
                    })
                    show()
                }
            }
        }


    }
    /**
     * Shows a blocking progress dialog from construction until the first failed or success call.
     * The class is open, so overriding subclasses need to call super to dismiss the dialog.
     */
    open class CallbackWithDialog(private val context: Context,private val msg:String):MyNetCall{
        private var dialog:ProgressDialog? = null
        init {
            // The dialog is created only when context is an Activity that is not finishing; for
            // any other Context the safe cast gives null and no dialog appears.
            if ((context as? Activity)?.isFinishing == false){
                dialog = ProgressDialog(context).apply {
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setMessage(msg)
                    show()
                }
            }
        }
        /**
         * Setting the field to null after dismiss makes any repeated callback a no-op.
         */
        override fun failed(call: Call, e: IOException) {
            dialog?.dismiss()
            dialog = null
        }

        override fun success(response: Response, result: String) {
            dialog?.dismiss()
            dialog = null
        }

    }
    /**
     * Rebuilds Cookie objects from the values saved by saveFromResponse, using each stored
     * *_domain value as the cookie domain. A cookie is included only when its stored value is
     * non-empty, so after the preferences are cleared the list is empty and requests carry no
     * session.
     */
    fun getLocalCookie():MutableList<Cookie>{
        val result = mutableListOf<Cookie>()
        if (SPUtils.getInstance().getString("cookie_uid","").isNotEmpty()){
            result.add(Cookie.Builder().name("uid").value(SPUtils.getInstance().getString("cookie_uid","")).domain(SPUtils.getInstance().getString("cookie_uid_domain","")).build())

        }
        if (SPUtils.getInstance().getString("cookie_email","").isNotEmpty()){
            result.add(Cookie.Builder().name("email").value(SPUtils.getInstance().getString("cookie_email","")).domain(SPUtils.getInstance().getString("cookie_email_domain","")).build())

        }

        if (SPUtils.getInstance().getString("cookie_key","").isNotEmpty()){
            result.add(Cookie.Builder().name("key").value(SPUtils.getInstance().getString("cookie_key","")).domain(SPUtils.getInstance().getString("cookie_key_domain","")).build())

        }
        if (SPUtils.getInstance().getString("cookie_ip", "").isNotEmpty()){
            result.add(Cookie.Builder().name("ip").value(SPUtils.getInstance().getString("cookie_ip", "")).domain(SPUtils.getInstance().getString("cookie_ip_domain", "")).build())
        }
        if (SPUtils.getInstance().getString("cookie_expire_in", "").isNotEmpty()){
            result.add(Cookie.Builder().name("expire_in").value(SPUtils.getInstance().getString("cookie_expire_in", "")).domain(SPUtils.getInstance().getString("cookie_expire_in_domain", "")).build())
        }

        return result

    }

    /**
     * 同步获取网络
     */
    fun getDataSynFromNet(url:String):Response{
        // Runs on the calling thread and blocks until the response arrives, so it must not be
        // called from the main thread. The caller owns the returned Response and must close it.
        // Unlike the async variant, the body is not decoded here.
        val request = Request.Builder()
            .get()
            .url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .build()
        return mOkHttpClient.newCall(request).execute()

    }
    /**
     * 异步获取网络数据，回调回到主线程
     */
    fun getDataAsynFromNet(url: String,mNetCall: MyNetCall) {
        val request = Request.Builder()
            .get()
            .url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .build()
        // Network errors, timeouts included, are forwarded unchanged to failed on the main thread.
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post(object : Runnable {
                    override fun run() {
                        mNetCall.failed(call, e)
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                // Only 2xx responses continue. string() reads the body to the end on this worker
                // thread, and a null body becomes "". For example, a GET to the base URL plus
                // "/v1/config" matches the last exclusion, so its raw text goes to success. A GET
                // to Domain.getUserInfoUrl() is not in the list, so its body is decoded first.
                if (response.isSuccessful) {
                    val resultRaw = response.body()?.string() ?: ""

                    val requestUrl: String = request.url().url().toString()
                    LogUtils.d("OkhttpUtil", "url:$requestUrl;originResult: $resultRaw")
                    // 以下接口返回明文，其余接口的返回需先 Base64 解码再 RC4 解密
                    if (requestUrl != "https://init-a.example/v1/init" &&
                        requestUrl != "https://init-b.example/v1/init" &&
                        requestUrl != "https://raw.githubusercontent.com/example-owner/link/master/love" &&
                        requestUrl != Domain.apicheckin() &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/auth/register" &&
                        requestUrl != Domain.getUserApi() &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/auth/send" &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/v1/config") {
                        try {
                            // Any exception from Base64 decoding, RC4Util or the UTF-8 conversion
                            // is reported to failed as IOException("encodeError"). Callers can
                            // tell it apart from a network failure only by that message.
                            val resultDecodeBytes = RC4Util.RC4Base(Base64.decode(resultRaw, Base64.DEFAULT), "RC4_KEY_PLACEHOLDER")
                            val resultDecode = resultDecodeBytes.toString(Charsets.UTF_8)
                            // The decoded text is handed to the main thread; the log line after it
                            // runs on the worker thread and may print before or after success
                            // runs.
                            handler.post { mNetCall.success(response, resultDecode) }
                            LogUtils.d("OkhttpUtil", "url:$requestUrl decodeResult :$resultDecode")
                        } catch (e: Exception) {
                            handler.post { mNetCall.failed(call, IOException("encodeError")) }
                            JsonObject().apply {
                                addProperty("responseResult", resultRaw)
                                addProperty("ex", e.toString())
                            }
                        }
                    } else {
                        handler.post { mNetCall.success(response, resultRaw) }
                    }

                } else {
                    // Non-2xx bodies are closed unread and reported as IOException("netError");
                    // the HTTP status code is not passed on.
                    response.close()
                    handler.post { mNetCall.failed(call, IOException("netError")) }
                }
            }
        })
    }


    /**
     * Same response handling as getDataAsynFromNet, but the request is a form-encoded POST built
     * from params.
     */
    fun postDataAsynToNet(url: String, params: Map<String, String>,mNetCall: MyNetCall) {

        //构建请求参数
        val builder = FormBody.Builder()
        for (key in params.keys) {
            // Values are non-null by the map's type, so every key in params is added; only key
            // names are logged, never values.
            params[key]?.let { builder.add(key, it) }
            Log.d("post http", "post_Params===" + key)
        }

        val body = builder.build()

        val request = Request.Builder()
            .post(body)
            .url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .build()
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                handler.post(object : Runnable {
                    override fun run() {
                        mNetCall.failed(call, e)
                    }
                })

            }
            override fun onResponse(call: Call, response: Response) {

                // This plain-text URL list is a copy of the one in getDataAsynFromNet and must be
                // kept the same. Otherwise one URL would be decoded by one method and passed
                // through as plain text by the other.
                if (response.isSuccessful) {
                    val resultRaw = response.body()?.string() ?: ""
                    val requestUrl: String = request.url().url().toString()
                    LogUtils.d("OkhttpUtil", "url:$requestUrl;originResult: $resultRaw")

                    // 以下接口返回明文，其余接口的返回需先 Base64 解码再 RC4 解密
                    if (requestUrl != "https://init-a.example/v1/init" &&
                        requestUrl != "https://init-b.example/v1/init" &&
                        requestUrl != "https://raw.githubusercontent.com/example-owner/link/master/love" &&
                        requestUrl != Domain.apicheckin() &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/auth/register" &&
                        requestUrl != Domain.getUserApi() &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/auth/send" &&
                        requestUrl != "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString(Key.lastServerUrl,"") else Domain.BASE_URL}/v1/config") {
                        try {
                            val resultDecodeBytes = RC4Util.RC4Base(Base64.decode(resultRaw, Base64.DEFAULT), "RC4_KEY_PLACEHOLDER")
                            val resultDecode = resultDecodeBytes.toString(Charsets.UTF_8)
                            handler.post { mNetCall.success(response, resultDecode) }
                            LogUtils.d("OkhttpUtil", "url:$requestUrl decodeResult :$resultDecode")
                        } catch (e: Exception) {
                            // A decoding failure here is reported to failed as
                            // IOException("encodeError"), as in the GET path.
                            handler.post { mNetCall.failed(call, IOException("encodeError")) }
                            JsonObject().apply {
                                addProperty("responseResult", resultRaw)
                                addProperty("ex", e.toString())
                            }
                        }
                    } else {
                        handler.post { mNetCall.success(response, resultRaw) }
                    }

                } else {
                    response.close()
                    // A non-2xx status leads to failed with IOException("netError"), the same as
                    // for GET.
                    handler.post { mNetCall.failed(call, IOException("netError")) }
                }
            }
        })
    }

}
