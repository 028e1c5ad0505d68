/*
 * Tests the profile store and the proxy-group pipeline. ProfileManager.updateAndActivate either
 * downloads and commits a profile in full or leaves nothing behind, and a committed profile
 * survives a new ProfileManager instance. The pipeline test sorts the groups, merges names with a
 * shared prefix and turns the result into adapter rows, checking group order, member order and
 * which member is active.
 */
package com.github.kr328.clash

import android.net.Uri
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.mergePrefix
import com.github.kr328.clash.pipeline.sort
import com.github.kr328.clash.pipeline.toAdapterElement
import com.github.kr328.clash.preference.UiSettings
import com.github.kr328.clash.service.ProfileManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileStoreTest : AppTest() {
    @Test
    fun aFailedDownloadCommitsNothingAndACommittedProfileIsKept() {
        server.addUser("alice@example.com", "secret1")
        val store = ProfileManager(Global.application)
        // Reserves a profile id without creating a record; the id is then used for both attempts.
        val id = runBlocking { store.acquireUnusedUrl() }
        val broken = store.queryById(id).copy(uri = Uri.parse(server.url + "/link/missing"))
        // A missing subscription makes the update throw an IOException; no record, active profile
        // or profile file may remain.
        val failure = runCatching { runBlocking { store.updateAndActivate(broken) } }.exceptionOrNull()
        assertTrue(failure?.message, failure is java.io.IOException)
        assertEquals(0, store.queryAll().size)
        assertNull(store.queryActive())
        assertFalse(Global.application.resolveProfileFile(id).exists())

        runBlocking { store.updateAndActivate(broken.copy(uri = Uri.parse(server.users[0].androidSub[0]))) }
        val reopened = ProfileManager(Global.application)
        assertEquals(server.users[0].androidSub[0], reopened.queryActive()!!.uri.toString())
        assertTrue(Global.application.resolveProfileFile(id).readText().contains(server.users[0].defaultProxy))
        // Ids keep rising after a commit, so the next unused id is greater than the committed one.
        assertTrue(runBlocking { reopened.acquireUnusedUrl() } > id)
    }

    @Test
    fun pipelineOrdersGroupsKeepsPrefixesTogetherAndMarksTheSelection() {
        val groups = listOf(
            ProxyGroup("节点选择", "select", "日本 02", listOf("香港 01", "日本 02", "香港 03")),
            ProxyGroup("GLOBAL", "select", "香港 01", listOf("香港 01")),
        )
        val ui = UiSettings(Global.application)
        // sort() decides the group order, and mergePrefix() supplies the member list, so both
        // pipelines start from the same input.
        val rows = Pipeline(groups, ui).sort().toAdapterElement(Pipeline(groups, ui).mergePrefix().input, General(General.Mode.RULE))
        assertEquals(listOf("GLOBAL", "节点选择"), rows.map { it.name })
        // Members sharing a prefix are kept together: 香港 01 and 香港 03 come before 日本 02, although
        // 日本 02 sits between them in the input.
        assertEquals(listOf("香港 01", "香港 03", "日本 02"), rows[1].proxies.map { it.name })
        // Only 日本 02, the group's current selection, is marked active.
        assertEquals(listOf(false, false, true), rows[1].proxies.map { it.active })
    }
}
