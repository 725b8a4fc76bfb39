/*
 * Deletes the named template through the model's repository, then refreshes the model's template
 * cache.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import timber.log.Timber

/**
 * Deletes a template and refreshes the template cache
 */
class DeleteTemplate (
    private val model: DirectorViewModel,
    private val templateName: String,
    ) {
    suspend fun run() {
        model.templateRepository.delete(templateName)
        // Skipped if delete throws, leaving the cache unchanged.
        model.refreshTemplateCache()
        Timber.d("DirectorViewModel: template '$templateName' deleted")
    }
}
