/*
 * Holds query state shared by the list ViewModels in a replay-one SharedFlow of QueryArgs.
 * Subclasses read the state synchronously through queryArgs and reactively through queryArgsFlow.
 * updateQuery copies the latest args, lets the caller edit them, normalizes them and emits only
 * when the result differs, while refresh re-emits the current args. buildSectionIndex maps row
 * indices to header letters when the active sort starts with a collated column.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.SettingsUtils
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.LinkedHashMap
import java.util.Locale

abstract class BaseViewModel<T>(app: Application) : AndroidViewModel(app) {
    /**
     * Because of replay 1 with DROP_OLDEST, tryEmit never fails and replayCache holds only the
     * newest args.
     */
    private val mutableQueryArgsFlow = MutableSharedFlow<QueryArgs>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val queryArgsFlow: SharedFlow<QueryArgs>
        get() = mutableQueryArgsFlow

    /**
     * Subclasses must override this, because the base getter throws.
     */
    open val items: List<T>
        get() = throw Exception("not implemented")

    open val ids: List<Long>
        get() = throw Exception("not implemented")

    open val sectionIndex: HashMap<Int, String>?
        get() = null

    fun buildSectionIndex(
        provider: (String) -> List<String>
    ): HashMap<Int, String>? {
        mutableQueryArgsFlow.replayCache.lastOrNull()?.let { q ->

            q.orderBy?.let { order ->

                val column = order.split(",").first()
                // Only the first ORDER BY term is checked. A term without the collation, such as
                // "Year ASC", yields no index.
                if (column.indexOf(collation) == -1)
                    return null

                // For "Albums.SortName COLLATE UNICODE", splitting on spaces passes
                // "Albums.SortName" to the provider.
                val sortData = provider(column.split(" ").first())

                val map = LinkedHashMap<Int, String>()
                // An index is recorded only where the uppercase initial changes. For example, A,
                // A, B, C gives {0=A, 2=B, 3=C}, and null entries are skipped.
                sortData.forEachIndexed { i, d ->

                    val c = d?.uppercase(Locale.getDefault())?.let {
                        if (it.length > 1)
                            it.substring(0, 1)
                        else
                            it
                    }

                    if (c == null)
                        return@forEachIndexed

                    val last = if (map.size == 0) null
                    else map.values.last()

                    if (last == null || last != c)
                        map[i] = c
                }

                return map
            }
        }
        return null
    }

    /**
     * Throws NoSuchElementException until the first emission.
     */
    val queryArgs: QueryArgs
        get() = mutableQueryArgsFlow.replayCache.last()

    fun refresh() {
        // Re-emitting equal args still reaches collectors, so their flatMapLatest pagers are
        // rebuilt.
        mutableQueryArgsFlow.replayCache.lastOrNull()?.let {
            mutableQueryArgsFlow.tryEmit(it)
        }
    }

    fun updateQuery(queryUnit: (QueryArgs) -> Unit) {
        val c = getApplication<App>().applicationContext

        val q = mutableQueryArgsFlow.replayCache.lastOrNull()
        // The caller edits copy() of the latest args, or a new QueryArgs if none exist yet.
        val n = q?.copy() ?: QueryArgs()
        queryUnit(n)
        // Set after the caller's lambda, so the settings value always overrides whatever the
        // caller set.
        n.offlineOnly = SettingsUtils.isDownloadedOnly(c)

        // The query is lowercased and trimmed, and blank text becomes null. This makes "", "  "
        // and no query compare equal.
        n.query = n.query?.lowercase(Locale.getDefault())?.trim()
        if (n.query.isNullOrEmpty()) {
            n.query = null
        }

        // Unchanged args are not emitted, so the pagers are not rebuilt.
        if (n != q) {
            mutableQueryArgsFlow.tryEmit(n)
        }
    }

    companion object {
        val collation = " COLLATE UNICODE"
    }
}
