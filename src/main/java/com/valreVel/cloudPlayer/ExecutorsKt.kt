/*
 * Provides shared executors. An unbounded cached thread pool is exposed both as a coroutine
 * dispatcher and as a plain Executor. A single-thread executor runs work one task at a time. A
 * main-thread executor posts to a Handler on the main Looper, immediately or after a delay.
 */
@file:JvmName("ExecutorsKt")

package com.valreVel.cloudPlayer

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * With zero core threads and a SynchronousQueue, each task goes straight to an idle thread or a
 * new one, with no queue and no practical thread cap. Threads left idle for 60 seconds exit.
 */
private val IO_DISPATCHER = ThreadPoolExecutor(
    0, Int.MAX_VALUE,
    60L, TimeUnit.SECONDS,
    SynchronousQueue()
).asCoroutineDispatcher()

val ioDispatcher: ExecutorCoroutineDispatcher
    get() = IO_DISPATCHER

/**
 * This runs on the same pool as ioDispatcher.
 */
val backgroundExecutor: Executor
    get() = IO_DISPATCHER.executor

private val SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor()

val singleThreadExecutor: ExecutorService
    get() = SINGLE_THREAD_EXECUTOR

private val MAIN_EXECUTOR = object : Executor {
    private val handler = Handler(Looper.getMainLooper())

    // The delay is in milliseconds and is passed to Handler.postDelayed.
    fun postCommandDelayed(command: () -> Unit, delay: Long) {
        handler.postDelayed({
            command()
        }, delay)
    }

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

val mainExecutor: Executor
    get() = MAIN_EXECUTOR

fun postToMainDelayed(delay: Long, f: () -> Unit) {
    MAIN_EXECUTOR.postCommandDelayed(f, delay)
}

fun postToMain(f: () -> Unit) {
    MAIN_EXECUTOR.execute {
        f()
    }
}

/**
 * Tasks run one after another in submission order on a single thread.
 */
fun executeOnSingleThread(f: () -> Unit) {
    SINGLE_THREAD_EXECUTOR.execute {
        f()
    }
}
