/*
 * Forwards each callback of the given Lifecycle to a lambda that the caller may set, and does
 * nothing for any lambda left null. The constructor does not register the observer itself. It
 * launches a coroutine in the given scope on the main dispatcher, and that coroutine adds this
 * instance as an observer. So no callback can arrive until that coroutine has run.
 */
package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.garsavan.internal.coroutines.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplicationLifecycleObserver(scope: CoroutineScope, lifecycle: Lifecycle) :
    DefaultLifecycleObserver {

    /**
     * Each hook is read when its event fires, so it can be set or swapped at any time after
     * construction.
     */
    var onCreateEvent: ((LifecycleOwner) -> Unit)? = null
    var onStartEvent: ((LifecycleOwner) -> Unit)? = null
    var onResumeEvent: ((LifecycleOwner) -> Unit)? = null
    var onPauseEvent: ((LifecycleOwner) -> Unit)? = null
    var onStopEvent: ((LifecycleOwner) -> Unit)? = null
    var onDestroyEvent: ((LifecycleOwner) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        onCreateEvent?.invoke(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        onStartEvent?.invoke(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        onResumeEvent?.invoke(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        onPauseEvent?.invoke(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        onStopEvent?.invoke(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        onDestroyEvent?.invoke(owner)
    }

    init {
        // Observers must be registered on the main thread
        scope.launch(DispatcherProvider().main) {
            // A newly added observer is first replayed the events up to the lifecycle's current
            // state, so create, start or resume hooks may fire right away.
            lifecycle.addObserver(observer = this@ApplicationLifecycleObserver)
        }
    }
}
