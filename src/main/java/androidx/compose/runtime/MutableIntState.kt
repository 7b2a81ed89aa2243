/*
 * Int state whose generic value property simply reads and writes intValue.
 */
package androidx.compose.runtime

@Stable
interface MutableIntState : IntState, MutableState<Int> {
    override var intValue: Int

    override var value: Int
        get() = intValue
        set(value) {
            intValue = value
        }
}
