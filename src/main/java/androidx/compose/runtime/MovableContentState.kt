/*
 * Takes a list of movable content references and, through one writer opened on the slot table held
 * in field a, builds a map from each selected reference to the value x returns for it. References
 * that fail the table's E check are dropped, and the d filter then picks which of the rest to
 * extract. For each one the companion helpers a and b step the writer from its current position to
 * the anchor's parent before x runs. The writer is closed through L on both paths: L(true) on
 * success, L(false) before a failure is rethrown.
 */
package androidx.compose.runtime

import androidx.collection.MutableObjectList
import androidx.collection.MutableScatterMap
import androidx.collection.ObjectList
import androidx.collection.ScatterMap
import androidx.collection.c
import androidx.compose.runtime.collection.d
import androidx.compose.runtime.internal.StabilityInferred

@InternalComposeApi
@StabilityInferred(parameters = 0)
internal class MovableContentState(@JvmField val a: SlotTable) {

    fun extractNestedStates(
        applier: Applier<*>,
        references: ObjectList<MovableContentStateReference>,
    ): ScatterMap<MovableContentStateReference, Any?> {
        // Extract only the references accepted by the slot table.
        val effectiveReferences = if (references.any { !a.E(it.a()) }) {
            // Reached only when at least one reference fails the check; the passing ones are
            // copied in their original order, and the original list is reused when all pass.
            val filtered = MutableObjectList<MovableContentStateReference>()
            references.forEach { if (a.E(it.a())) filtered.n(it) }
            filtered
        } else
            references
        // d() returns field a, so this asks the same slot table's d about each anchor.
        val referencesToExtract = effectiveReferences.d { d().d(it.a()) }
        // Returns before any writer is opened, so there is nothing to close.
        if (referencesToExtract.g()) return androidx.collection.a()
        val statesStack: MutableScatterMap<MovableContentStateReference, Any?> = c()
        // From here on every exit must close this writer through L, which the catch and the normal
        // return below both do.
        val writer = a.B()
        try {
            referencesToExtract.forEach { reference ->
                val anchorIndex = writer.E(reference.a())
                // The parent index is the bound for a and the target for b, so the writer sits at
                // the parent before it moves to the anchor.
                val parent = writer.I0(anchorIndex)
                a(writer, parent)
                b(writer, parent)
                // C gets the distance from the writer's c0() to the anchor; for example, anchor 12
                // with c0() at 10 passes 2.
                writer.C(anchorIndex - writer.c0())
                // Each reference's result from x is stored under that reference, in loop order.
                statesStack.u(reference, x(reference.b(), reference, writer, applier))
            }
            // With Int.MAX_VALUE the d0() <= to test in a always holds, so only e0() dropping
            // below 0 ends its loop.
            a(writer, Int.MAX_VALUE)
        } catch (e: Throwable) {
            // The writer is closed with false before the original exception propagates unchanged.
            writer.L(false)
            throw e
        }
        writer.L(true)
        return statesStack
    }

    fun d(): SlotTable = a

    companion object {
        /**
         * Calls Z0 then T for as long as e0() is non-negative and d0() is at most to.
         */
        private fun a(writer: SlotWriter, to: Int) {
            // Close any groups left open up to the given index.
            while (writer.e0() >= 0 && writer.d0() <= to) {
                writer.Z0()
                writer.T()
            }
        }

        /**
         * Runs a up to index first, then steps until c0() equals index, calling j1 when index is
         * below j(writer) and Y0 otherwise. If s0() stops the loop early, t is called with the
         * structure message. A final j1 follows.
         */
        private fun b(writer: SlotWriter, index: Int) {
            // Close any groups left open at index.
            a(writer, index)

            while (writer.c0() != index && !writer.s0()) {
                if (index < j(writer)) {
                    writer.j1()
                } else {
                    writer.Y0()
                }
            }
            if (writer.c0() != index) t("Unexpected slot table structure")
            writer.j1()
        }
    }
}
