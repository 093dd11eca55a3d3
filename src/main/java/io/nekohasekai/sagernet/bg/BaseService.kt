package io.nekohasekai.sagernet.bg

import android.os.Handler
import android.os.Looper
import io.nekohasekai.sagernet.database.DataStore
import java.util.concurrent.CopyOnWriteArrayList

object BaseService {
    enum class State(val canStop: Boolean = false, val connected: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true, true),
        Stopping,
        Stopped,
    }

    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** The listener is called on the main thread with every later state. */
    @JvmStatic
    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    /** Stores the state in DataStore.serviceState and tells every listener on the main thread. */
    fun changeState(state: State) {
        DataStore.serviceState = state
        main.post { for (listener in listeners) listener(state) }
    }
}
