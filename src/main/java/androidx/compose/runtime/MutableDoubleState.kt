/*
 * Double state whose generic value property simply reads and writes doubleValue.
 */
package androidx.compose.runtime

@Stable
interface MutableDoubleState : DoubleState, MutableState<Double> {
    override var doubleValue: Double

    override var value: Double
        get() = doubleValue
        set(value) {
            doubleValue = value
        }
}
