/*
 * Shapes the engine's proxy groups for display as a chain of steps, each returning a new Pipeline
 * that carries uiSettings along. toAdapterElement ends the chain and turns the order worked out
 * into rows. It takes the proxies and the current choice from the list passed in, so a fresh query
 * can be shown in an order computed earlier.
 */
package com.github.kr328.clash.pipeline

import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.preference.UiSettings

/**
 * The engine's proxy groups on their way to the line lists; each step returns a new pipeline.
 */
class Pipeline(val input: List<ProxyGroup>, val uiSettings: UiSettings)

/**
 * Keeps the proxies of each group that share a name prefix (the text before the first space, as
 * in "香港 01") next to each other, in the order their prefix first appears.
 */
fun Pipeline.mergePrefix(): Pipeline {
    /**
     * groupBy keeps the order in which keys first appear. ["香港 01", "日本 01", "香港 02"] becomes ["香港
     * 01", "香港 02", "日本 01"], and a name without a space is its own key.
     */
    return Pipeline(input.map { group ->
        group.copy(proxies = group.proxies.groupBy { it.substringBefore(' ') }.values.flatten())
    }, uiSettings)
}

/**
 * Orders the groups by name.
 */
fun Pipeline.sort(): Pipeline {
    return Pipeline(input.sortedBy { it.name }, uiSettings)
}

/**
 * One row per group of this pipeline, in its order, with the proxies of the same group in input.
 */
fun Pipeline.toAdapterElement(input: List<ProxyGroup>, general: General): List<ProxyAdapter.ProxyGroupInfo> {
    // Groups missing from input are dropped. A proxy is marked active when its name equals
    // group.now, so at most one per group is active.
    return this.input.mapNotNull { group -> input.find { it.name == group.name } }.map { group ->
        ProxyAdapter.ProxyGroupInfo(group.name, group.proxies.map { ProxyAdapter.ProxyInfo(it, it == group.now) })
    }
}
