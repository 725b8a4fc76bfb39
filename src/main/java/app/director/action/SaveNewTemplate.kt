package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerTemplate

/**
 * Save current layer combination as new template and refresh the cache
 * @param name template name
 * @param layers template layers
 */
class SaveNewTemplate (
    private val name: String,
    private val layers: List<CompositingLayer>,
    private val model: DirectorViewModel,
    ) {
    suspend fun run() {
        // Orientation is left at the LayerTemplate default.
        val template = LayerTemplate(
            name = name,
            layers = layers,
        )
        // The name is both the storage key and the template's name; if saving throws, the cache is
        // not refreshed.
        model.templateRepository.save(name, template)
        model.refreshTemplateCache()
    }
}
