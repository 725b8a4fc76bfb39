package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Collects the last stream error StateFlow
 */
class LastStreamErrorObserver(private val model: DirectorViewModel) {
    /**
     * Never returns; it stops only when the calling coroutine is cancelled.
     */
    suspend fun run(): Nothing  = model.lastStreamError.collect(LastStreamErrorCollector(model))
}
