/*
 * Gives the activity a coroutine scope bound to its lifecycle: coroutines run on the main
 * dispatcher under a Job made in onCreate and cancelled in onDestroy.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BasePlayerActivityKotlin : BasePlayerActivity(), CoroutineScope {
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() {
            // job is lateinit, so launching before onCreate throws.
            return job + Dispatchers.Main
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
