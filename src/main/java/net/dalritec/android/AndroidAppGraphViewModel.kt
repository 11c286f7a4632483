/*
 * Holds an AndroidAppGraph in a ViewModel, and its factory builds the graph from the Application
 * in the creation extras. It throws IllegalStateException if no Application is supplied.
 */
package net.dalritec.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

internal class AndroidAppGraphViewModel(val graph: AndroidAppGraph) : ViewModel() {
    object Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
            @Suppress("UNCHECKED_CAST")
            return AndroidAppGraphViewModel(AndroidAppGraph(application)) as T
        }
    }
}
