/*
 * Checks the settings screens. The settings list opens one screen per section, each hosting its
 * fragment in R.id.fragment. Interface choices are stored in UiSettings and applied when the
 * screen is read again. The broken-install screen opens each help link as a view intent.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.preference.UiSettings
import com.github.kr328.clash.settings.BehaviorFragment
import com.github.kr328.clash.settings.InterfaceFragment
import com.github.kr328.clash.settings.NetworkFragment
import com.whaleonsky.kitevpnm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test
    fun settingsOpensBehaviorNetworkAndInterface() {
        val activity = TestHost.launch(SettingsActivity::class.java).get()
        // The settings screen shows an up arrow, and the broken-install screen below must not.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val screens = listOf(
            R.string.behavior to BehaviorFragment::class.java,
            R.string.network to NetworkFragment::class.java,
            R.string.interface_ to InterfaceFragment::class.java,
        )
        for ((name, fragment) in screens) {
            TestHost.clickText(activity, activity.getString(name))
            val intent = shadowOf(activity).nextStartedActivity
            // Each row may start a different activity, so the screen's class is read from the
            // recorded intent before launching it and comparing the fragment inside R.id.fragment.
            val screen = TestHost.launch(Class.forName(intent.component!!.className) as Class<BaseActivity>, intent).get()
            assertEquals(fragment, screen.supportFragmentManager.findFragmentById(R.id.fragment)!!.javaClass)
        }
    }

    @Test
    fun interfaceStoresDarkModeAndLanguageAndTheScreenComesBackWithThem() {
        val controller = TestHost.launch(SettingsInterfaceActivity::class.java)
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment) as InterfaceFragment
        // Setting a ListPreference's value persists it at once, which is why a UiSettings built
        // fresh from the application already sees both values.
        fragment.findPreference<ListPreference>("dark_mode")!!.value = "dark"
        fragment.findPreference<ListPreference>("language")!!.value = "en"
        val ui = UiSettings(Global.application)
        assertEquals("dark", ui[UiSettings.DARK_MODE])
        assertEquals("en", ui[UiSettings.LANGUAGE])
        // Idling lets the screen react to the change. The activity then taken from the controller
        // must have night mode on, the English locale and the stored dark_mode value.
        shadowOf(Looper.getMainLooper()).idle()
        val again = controller.get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, again.delegate.localNightMode)
        assertEquals("en", again.resources.configuration.locales[0].language)
        assertEquals("dark", (again.supportFragmentManager.findFragmentById(R.id.fragment) as InterfaceFragment)
            .findPreference<ListPreference>("dark_mode")!!.value)
    }

    @Test
    fun brokenInstallHelpOpensEachLink() {
        val activity = TestHost.launch(ApkBrokenActivity::class.java).get()
        assertFalse(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val links = mapOf(
            R.string.learn_more_about_split_apks to R.string.about_split_apks_url,
            R.string.reinstall_from_google_play to R.string.google_play_url,
            R.string.download_from_github_releases to R.string.github_releases_url,
        )
        // Each link row must start ACTION_VIEW with the URL held in the matching string resource.
        for ((name, url) in links) {
            TestHost.clickText(activity, activity.getString(name))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(activity.getString(url), intent.dataString)
        }
    }
}
