/*
 * Builds the ViewModel on the first read of value by creating a ViewModelProvider from the three
 * producers and asking it for viewModelClass. It then keeps the result in cached, so later reads
 * return it without calling any producer again.
 */
package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class ViewModelLazy<VM : ViewModel>(
    private val viewModelClass: KClass<VM>,
    private val storeProducer: () -> ViewModelStore,
    private val factoryProducer: () -> ViewModelProvider.Factory,
    private val extrasProducer: () -> CreationExtras
) : Lazy<VM> {
    private var cached: VM? = null

    override val value: VM
        get() {
            val viewModel = this.cached
            if (viewModel == null) {
                val factory = factoryProducer()
                return ViewModelProvider(
                    storeProducer(),
                    factory,
                    extrasProducer()
                ).get(viewModelClass.java).also {
                    this.cached = it
                }
            }

            return viewModel
        }

    /**
     * Returns false until value has been read once, because cached is only set inside the getter.
     */
    override fun isInitialized(): Boolean = cached != null
}
