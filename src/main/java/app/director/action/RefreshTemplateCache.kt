/*
 * Replaces the model's template cache with the repository's template list.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Refresh template cache
 */
class RefreshTemplateCache (
    private val model: DirectorViewModel,
) {
    suspend fun run() {
        // A failing list() empties the cache instead of throwing.
        val templates = runCatching { model.templateRepository.list() }.getOrDefault(emptyList())
        model.templateCache.set(templates)
    }
}
