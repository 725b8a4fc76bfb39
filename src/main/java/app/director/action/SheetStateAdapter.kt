/*
 * Wraps a single target object whose meaning depends on an integer kind. As a Flow, collect
 * branches on kind to collect an upstream flow, emit one value, or run a flow block. As a view
 * callback, a() hands kind to the target sheet behavior.
 */
package app.director.action

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

import m0.y_2

internal class SheetStateAdapter : Flow<Any?>, y_2 {
    private val kind: Int
    private val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(target: suspend FlowCollector<Any?>.() -> Unit) {
        // Kind 2 sends collect to the else branch, which wraps this block with flow().
        this.kind = 2
        this.target = target
    }

    constructor(target: BottomSheetBehavior<*>, state: Int) {
        // Here kind holds the sheet state that a() passes on, not a collect mode.
        this.kind = state
        this.target = target
    }

    override fun a(view: View): Boolean {
        (target as BottomSheetBehavior<*>).C(kind)
        return true
    }

    // 0: collects an upstream flow through a wrapping collector, 1: emits a single value,
    // otherwise: runs a flow block against the collector.
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(flowCollector: FlowCollector<Any?>) {
        when (kind) {
            0 -> {
                (target as Flow<Any?>).collect(DelegatingCollector(2, flowCollector))
                return
            }

            1 -> {
                flowCollector.emit(target)
                return
            }

            else -> {
                flow(target as suspend FlowCollector<Any?>.() -> Unit).collect(flowCollector)
                return
            }
        }
    }
}
