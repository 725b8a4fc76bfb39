/*
 * Routes each value by kind: 0 sets the model's layer LiveData, 1 posts its stream-state LiveData,
 * and other kinds re-emit to target as a collector.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.StreamState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for StateFlow
 */
class StateCollector(
    private val kind: Int,
    private val target: Any,
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // Other kinds emit the list's last element, or StreamState.Idle if the list is empty or
        // ends in null.
        when (kind) {
            0 -> (target as DirectorViewModel)._layerStateLiveData.value = value as List<CompositingLayer>
            1 -> (target as DirectorViewModel)._streamStateLiveData.postValue(value as StreamState)
            else -> (target as FlowCollector<Any?>).emit((value as List<Any?>).lastOrNull() as StreamState? ?: StreamState.Idle)
        }
    }
}
