package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerTemplate
import timber.log.Timber

/**
 * Save current layer combination as template and refresh the cache
 * @param name template name
 * @param orientation template orientation
 * @param layers template layers
 */
class SaveLayerTemplate(
    private val model: DirectorViewModel,
    private val name: String,
    private val orientation: LayerTemplate.Orientation,
    private val layers: List<CompositingLayer>,
) {
    suspend fun run() {
        val repo = model.templateRepository
        // Unlike SaveNewTemplate, the orientation is set explicitly.
        val template = LayerTemplate(name, orientation = orientation, layers = layers)
        // The name serves as both storage key and template name. If saving throws, the cache
        // refresh and the log line are skipped.
        repo.save(name, template)
        model.refreshTemplateCache()
        Timber.d("DirectorViewModel: template '$name' saved (${orientation}, ${layers.size} layers)")
    }
}
