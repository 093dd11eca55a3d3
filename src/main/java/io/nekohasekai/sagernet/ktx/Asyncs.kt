/*
 * Work runs off the main thread in two ways: on a shared pool of daemon threads, or as coroutines
 * in GlobalScope. Those coroutines are tied to no lifecycle, so they run until they finish.
 */
@file:OptIn(DelicateCoroutinesApi::class)

package io.nekohasekai.sagernet.ktx

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This counter only numbers thread names, giving shared-worker-1, shared-worker-2 and so on.
 */
private val workerCount = AtomicInteger()

/** Background executor shared by the Java cards and dialogs. Daemon threads, grown on demand. */
@JvmField
val SHARED_EXECUTOR: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "shared-worker-" + workerCount.incrementAndGet()).apply { isDaemon = true }
}

fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

/**
 * Main.immediate runs the block at once when the caller is already on the main thread.
 */
fun runOnMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Main.immediate, block = block)
