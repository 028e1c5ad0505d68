/*
 * Gives every screen the same start-up and shared helpers. onCreate applies the dark mode and
 * language from UiSettings before super.onCreate, so the first inflation already uses them. It
 * then sets the layout and calls initView, initListener and initData in that order. Each screen is
 * a CoroutineScope on MainScope that onDestroy cancels, so work launched on it, including
 * Broadcasts' events, ends with the screen. resolveProfileFile gives ProfileManager and
 * ReloadModule the one path at which a profile's download lives.
 */
package com.github.kr328.clash

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.preference.UiSettings
import com.google.android.material.snackbar.Snackbar
import com.whaleonsky.kitevpnm.R
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of every screen: a coroutine scope on the main thread that ends with the activity, the
 * Interface settings applied before the layout is set, then initView, initListener and initData in
 * that order.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * Refers to this same activity; getMActivity exposes it to callers that expect a getter.
     */
    @JvmField
    var mActivity: BaseActivity = this

    /**
     * Lazy, because the preferences can only be opened once the activity has its base context,
     * which happens after construction; the first read is in onCreate.
     */
    val uiSettings: UiSettings by lazy { UiSettings(this) }

    fun getMActivity(): BaseActivity = mActivity

    /**
     * 0 means the screen sets its own content view.
     */
    open fun getLayoutId(): Int = 0

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initListener() {}

    open fun initData(savedInstanceState: Bundle?) {}

    open fun shouldDisplayHomeAsUpEnabled(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // For example, "dark" forces night, "light" forces day, and the default "auto" or any
        // unknown value follows the system.
        delegate.localNightMode = when (uiSettings[UiSettings.DARK_MODE]) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        val language = uiSettings[UiSettings.LANGUAGE]
        // "system" keeps the device locale; any other stored value is taken as a language code, so
        // "en" gives Locale("en"). The configuration is updated before setContentView so inflated
        // strings use it.
        resources.configuration.setLocale(if (language == "system") Locale.getDefault() else Locale(language))
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        // Screens that return 0 set their own content later, as BrowserActivity does in initView
        // and SettingsNetworkActivity does after super.onCreate.
        if (layoutId != 0) {
            setContentView(layoutId)
        }
        initView(savedInstanceState)
        initListener()
        initData(savedInstanceState)
    }

    /**
     * Every screen that installs a toolbar gets the up arrow unless it overrides
     * shouldDisplayHomeAsUpEnabled; tapping the arrow goes through onSupportNavigateUp to the same
     * path as back.
     */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(shouldDisplayHomeAsUpEnabled())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops coroutines still running on it, such as hooks that Broadcasts
        // launched, so none run against a destroyed screen.
        cancel()
    }

    /**
     * Shows the message in a snackbar; a detail, when given, opens behind its action.
     */
    fun showSnackbarException(message: String, detail: String?) {
        // android.R.id.content is the root of the activity's content, so this works whatever
        // layout the screen uses.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        if (detail != null) {
            snackbar.setAction(R.string.details) {
                AlertDialog.Builder(this).setTitle(message).setMessage(detail).show()
            }
        }
        snackbar.show()
    }

    /**
     * The splash screen logs in again with these on the next start.
     */
    fun saveUsernameAndPassword(username: String, password: String) {
        // The true flag makes SPUtils commit synchronously instead of applying in the background,
        // so the values are on disk before the call returns.
        SPUtils.getInstance().put("username", username, true)
        SPUtils.getInstance().put("password", password, true)
    }

    fun clearUsernameAndPassword() {
        SPUtils.getInstance().remove("username", true)
        SPUtils.getInstance().remove("password", true)
    }

    /**
     * Called by Broadcasts on this screen's own scope while it is started; the default does
     * nothing.
     */
    open suspend fun onClashStarted() {}

    open suspend fun onClashStopped(cause: String?) {}

    open suspend fun onClashProfileChanged() {}
}

/**
 * Where the profile with this id is downloaded to, in the app's own files.
 */
fun Context.resolveProfileFile(id: Long): File {
    // For id 3 this gives filesDir/profiles/3.yaml. The directory is created on every call, so
    // writers and readers never find it missing.
    return File(filesDir, "profiles/$id.yaml").apply { parentFile?.mkdirs() }
}
