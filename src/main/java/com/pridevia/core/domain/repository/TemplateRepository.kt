package com.pridevia.core.domain.repository

import com.pridevia.core.domain.entity.LayerTemplate

import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the set of saved layer composition templates.
 */
interface TemplateRepository {
    /** All known templates. */
    val templates: StateFlow<List<LayerTemplate>>

    /** Current snapshot of all known templates. */
    suspend fun list(): List<LayerTemplate>

    /** Save a template under the given name. */
    suspend fun save(name: String, template: LayerTemplate): Result<String>

    /** Load a template by name. */
    suspend fun load(name: String): Result<LayerTemplate>

    /** Delete a template by name. */
    suspend fun delete(name: String): Result<Unit>
}
