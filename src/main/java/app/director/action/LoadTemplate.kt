package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import timber.log.Timber

/**
 * Loads a template and adds its layers to the current layers
 */
class LoadTemplate (
    private val model: DirectorViewModel,
    private val templateName: String,
    ) {
    suspend fun run() {
        // On failure, the error is only logged and no layers are added.
        model.templateRepository.load(templateName).onSuccess { template ->
            // Add a copy of each template layer to the current layer list
            for (layer in template.layers) {
                // Each loaded layer is added as selected, one by one in template order.
                val selected = layer.copy(isSelected = true)
                model.addLayer(selected)
            }
            Timber.d("DirectorViewModel: template '$templateName' loaded with ${template.layers.size} layers")
        }.onFailure { throwable ->
            Timber.e(throwable, "DirectorViewModel: failed to load template '$templateName'")
        }
    }
}
