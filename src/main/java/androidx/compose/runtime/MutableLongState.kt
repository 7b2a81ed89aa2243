/*
 * Long state whose generic value property simply reads and writes longValue.
 */
package androidx.compose.runtime

@Stable
interface MutableLongState : LongState, MutableState<Long> {
    override var longValue: Long

    override var value: Long
        get() = longValue
        set(value) {
            longValue = value
        }
}
