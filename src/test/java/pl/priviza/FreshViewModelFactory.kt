package pl.priviza

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric builds a new Application for every test, but AndroidViewModelFactory keeps the first
 * one it saw in a static field, so `by viewModels()` would build a later test's view model on an
 * earlier test's Application (its files and settings). Clearing the field before the activity
 * starts keeps the tests apart, as separate app processes are on a device.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
