package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Extends AndroidViewModel for the Application context, which outlives any Activity.
 */
class CompanionViewModel(application: Application) : AndroidViewModel(application)
