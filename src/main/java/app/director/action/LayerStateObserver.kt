package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Collects the layer state and updates LiveData
 */
class LayerStateObserver(private val model: DirectorViewModel) {
    /**
     * Never returns, because collecting a StateFlow only ends through cancellation.
     */
    suspend fun run(): Nothing  = model.layerState
        .collect(StateCollector(0, model))
}
