/*
 * Keeps profiles in memory. The committed ones, the active id and the next id are mirrored to
 * profiles.json in filesDir, which is read once when the manager is built. New and edited profiles
 * wait in pending until commitAsync downloads their uri on the IO dispatcher and moves them into
 * the committed list. The manager's own lock guards all state, including the commit's final step,
 * while the download itself runs outside the lock.
 */
package com.github.kr328.clash.service

import android.content.Context
import android.net.Uri
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.resolveProfileFile
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile store, kept in the app's files. Committing a profile downloads its uri into
 * resolveProfileFile(id); a failed download fails the commit and leaves the profile pending, or a
 * committed profile and its file as they were.
 */
class ProfileManager(val context: Context) : ProfileClient {
    private val file = File(context.filesDir, "profiles.json")
    private val profiles = mutableListOf<Profile>()
    private val pending = mutableMapOf<Long, Profile>()
    /**
     * -1 means no profile is active, so queryActive returns null and ReloadModule loads nothing.
     */
    private var active = -1L
    /**
     * Ids start at 1. The counter is saved with the file, so ids are not handed out twice across
     * restarts even though pending profiles themselves are not saved.
     */
    private var nextId = 1L

    init {
        if (file.exists()) {
            val json = JSONObject(file.readText())
            active = json.getLong("active")
            nextId = json.getLong("nextId")
            val list = json.getJSONArray("profiles")
            for (i in 0 until list.length()) {
                val p = list.getJSONObject(i)
                profiles.add(Profile(p.getLong("id"), p.getString("name"), Profile.Type.valueOf(p.getString("type")),
                    Uri.parse(p.getString("uri")), p.getLong("interval")))
            }
        }
    }

    @Synchronized
    override fun queryAll() = profiles.toTypedArray()

    @Synchronized
    override fun queryById(id: Long) = pending[id] ?: profiles.first { it.id == id }

    @Synchronized
    override fun queryActive() = profiles.find { it.id == active }

    @Synchronized
    override fun acquireUnused(type: Profile.Type, source: String?): Long {
        // save runs right away so the advanced counter is on disk before the id is returned.
        val id = nextId++
        pending[id] = Profile(id, "", type, Uri.parse(source ?: ""), 0)
        save()
        return id
    }

    @Synchronized
    override fun update(id: Long, profile: Profile) {
        // copy forces the stored id to match the key, whatever id the given profile carried.
        pending[id] = profile.copy(id = id)
    }

    override fun commitAsync(id: Long): Deferred<Unit> = CoroutineScope(Dispatchers.IO).async {
        // With no pending copy, this reads the committed profile, so committing an unchanged id
        // downloads its uri again.
        val profile = queryById(id)
        val request = Request.Builder().url(profile.uri.toString()).build()
        OkHttpUtils.mOkHttpClient.newCall(request).execute().use { response ->
            val body = response.body()
            // A non-2xx reply or a missing body throws here. The Deferred fails with it and
            // nothing in memory or in profiles.json changes.
            if (!response.isSuccessful || body == null) {
                throw IOException("download failed: ${response.code()}")
            }
            // written aside, then renamed, so that a refresh never shows the engine a half-written file
            val download = File(context.resolveProfileFile(id).path + ".download").apply { writeBytes(body.bytes()) }
            download.renameTo(context.resolveProfileFile(id))
        }
        synchronized(this@ProfileManager) {
            // removeAll followed by add replaces an earlier committed copy, so a re-committed
            // profile moves to the end of queryAll's order.
            pending.remove(id)
            profiles.removeAll { it.id == id }
            profiles.add(profile)
            save()
        }
    }

    @Synchronized
    override fun setActive(id: Long) {
        active = id
        save()
    }

    private fun save() {
        val list = JSONArray()
        for (p in profiles) {
            list.put(JSONObject().put("id", p.id).put("name", p.name).put("type", p.type.name)
                .put("uri", p.uri.toString()).put("interval", p.interval))
        }
        // Writes, for example, {"active":-1,"nextId":2,"profiles":[{"id":1,...}]}; this is the
        // same shape that init reads back.
        file.writeText(JSONObject().put("active", active).put("nextId", nextId).put("profiles", list).toString())
    }
}
