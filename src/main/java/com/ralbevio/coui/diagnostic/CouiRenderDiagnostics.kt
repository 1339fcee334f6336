/*
 * Keeps a process-wide registry of backdrop sources and render probe nodes, plus a rolling log of
 * at most 64 timestamped events, with nothing logged until enable installs a reporter. String
 * targets resolve against generated ids or names and drive JSON snapshots, captures, redraws,
 * source recreation and probe hiding. Sources attached before enable are never registered, because
 * attachSource returns early, while probes are always registered. Sources and probes draw ids from
 * one counter, so their numbers interleave.
 */
package com.ralbevio.coui.diagnostic

import android.os.SystemClock

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.node.invalidateDraw

import com.ralbevio.coui.backdrop.CouiBackdrop

import org.json.JSONArray
import org.json.JSONObject

/** Tracks backdrop sources and draw probes and records events while a reporter is enabled. */
internal object CouiRenderDiagnostics {
    private class Source(
        val id: String,
        val backdrop: CouiBackdrop,
        val redraw: () -> Unit,
    )

    /**
     * A null reporter means disabled; nothing in this object sets it back to null.
     */
    private var reporter: ((String) -> Unit)? = null
    private var nextId = 0L
    private val sources = LinkedHashMap<CouiBackdrop, Source>()
    /**
     * Maps each node to its id; insertion order keeps snapshot output in attach order.
     */
    private val probes = LinkedHashMap<RenderProbeNode, String>()
    private val events = ArrayDeque<String>()

    val enabled get() = reporter != null

    fun enable(reporter: (String) -> Unit) {
        this.reporter = reporter
        event("enable")
    }

    fun event(message: String) {
        if (!enabled) return
        val line = "${SystemClock.uptimeMillis()} $message"
        // The oldest line is dropped before adding, so after 70 events the log holds events 7
        // through 70.
        if (events.size == 64) events.removeFirst()
        events.addLast(line)
        reporter?.invoke(line)
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("uptimeMs", SystemClock.uptimeMillis())
        .put("sources", JSONArray().apply {
            sources.values.forEach { put(it.backdrop.diagnosticState().put("id", it.id)) }
        })
        .put("probes", JSONArray().apply {
            probes.forEach { (node, id) -> put(node.snapshot().put("id", id)) }
        })
        .put("events", JSONArray(events.toList()))

    /**
     * The target "all" returns every id; no match throws.
     */
    fun sourceIds(target: String): List<String> = selectedSources(target).map { it.id }

    /**
     * single() throws when the target matches more than one source, for example "all" with two
     * sources attached.
     */
    suspend fun captureSource(id: String): ImageBitmap = selectedSources(id).single().backdrop.diagnosticCapture()

    fun redraw(target: String) {
        // Unlike selectedSources, "all" is not accepted here; probe names match exactly or by a
        // "target/" prefix, so "bottom-bar" matches "bottom-bar/left" but not "bottom-barX".
        val selected = sources.values.filter { target == it.id || target == it.backdrop.diagnosticName }
        val probeNodes = probes.keys.filter { matches(it.name, target) }
        // Throws only when neither sources nor probes match.
        require(selected.isNotEmpty() || probeNodes.isNotEmpty()) { "没有匹配的绘制目标: $target" }
        selected.forEach { it.redraw() }
        probeNodes.forEach(RenderProbeNode::invalidateDraw)
        event("redraw target=$target sources=${selected.size} probes=${probeNodes.size}")
    }

    fun recreateSource(id: String) {
        val source = selectedSources(id).single()
        event("recreate source=${source.id} name=${source.backdrop.diagnosticName}")
        source.backdrop.diagnosticRecreate()
    }

    fun setBottomHidden(hidden: Boolean) {
        // Exact name only, unlike the prefix matching in redraw.
        val nodes = probes.keys.filter { it.name == "bottom-bar" }
        require(nodes.isNotEmpty()) { "当前没有底栏绘制节点" }
        nodes.forEach { node ->
            node.hidden = hidden
            node.invalidateDraw()
        }
        event("bottom hidden=$hidden probes=${nodes.size}")
    }

    fun reset() {
        // Only hidden probes are shown again and redrawn; sources and the event log are left as
        // they are.
        probes.keys.filter(RenderProbeNode::hidden).forEach {
            it.hidden = false
            it.invalidateDraw()
        }
        event("reset")
    }

    internal fun attachSource(backdrop: CouiBackdrop, redraw: () -> Unit) {
        if (!enabled) return
        // The prefix increment makes the first id "source-1"; attaching the same backdrop again
        // replaces its entry with a new id.
        val source = Source("source-${++nextId}", backdrop, redraw)
        sources[backdrop] = source
        event("source.attach id=${source.id} name=${backdrop.diagnosticName}")
    }

    internal fun detachSource(backdrop: CouiBackdrop) {
        // An unknown backdrop is ignored and nothing is logged.
        val source = sources.remove(backdrop) ?: return
        event("source.detach id=${source.id} name=${backdrop.diagnosticName}")
    }

    internal fun attachProbe(node: RenderProbeNode) {
        // Re-attaching the same node replaces its id.
        probes[node] = "probe-${++nextId}"
        event("probe.attach id=${probes[node]} name=${node.name}")
    }

    internal fun detachProbe(node: RenderProbeNode) {
        val id = probes.remove(node) ?: return
        event("probe.detach id=$id name=${node.name}")
    }

    private fun selectedSources(target: String): List<Source> {
        // "all" selects every source, otherwise id or diagnostic name must equal the target.
        val matches = sources.values.filter { target == "all" || target == it.id || target == it.backdrop.diagnosticName }
        require(matches.isNotEmpty()) { "没有匹配的采样层: $target" }
        return matches
    }

    private fun matches(name: String, target: String) = name == target || name.startsWith("$target/")
}
