package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Collects push State StateFlow and updates LiveData
 */
class StreamStateObserver(private val model: DirectorViewModel) {
    /**
     * 启动StateFlow收集器，更新LiveData
     */
    suspend fun run(): Nothing = model.streamState.collect(StateCollector(1, model))
}
