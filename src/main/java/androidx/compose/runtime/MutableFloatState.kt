/*
 * Float state whose generic value property simply reads and writes floatValue.
 */
package androidx.compose.runtime

@Stable
interface MutableFloatState : FloatState, MutableState<Float> {
    override var floatValue: Float

    override var value: Float
        get() = floatValue
        set(value) {
            floatValue = value
        }
}
