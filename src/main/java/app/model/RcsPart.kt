/*
 * Describes a part by description, number, quantity and state. Factories build either a
 * placeholder or a converted PartEntity, whose numeric option selects the state.
 */
package app.model

import app.data.notification.PartEntity
import kotlin.jvm.JvmOverloads

data class RcsPart @JvmOverloads constructor(
    var description: String,
    var partNumber: String,
    var quantity: Int,
    var type: PartState,
    var dummy: Boolean = false
) {

    enum class PartState(val code: Int, val symbol: Char) {
        EMPTY(0, 'X'), ENCOMENDAR(1, 'E'), RECOLLIDO(2, 'R'), COLOCADO(3, 'C')
    }

    companion object {
        fun empty(): RcsPart {
            // The placeholder is the only kind flagged dummy, with EMPTY state and zero quantity,
            // so callers can tell it apart from real parts.
            return RcsPart("", "", 0, RcsPart.PartState.EMPTY, true)
        }

        fun fromPart(part: PartEntity): RcsPart {
            return RcsPart(
                part.description,
                part.partNumber,
                part.quantity,
                when (part.option) {
                    // Options 1 to 3 map to the states with the same code. Any other value falls
                    // back to EMPTY, and converted parts are never dummy.
                    1 -> RcsPart.PartState.ENCOMENDAR
                    2 -> RcsPart.PartState.RECOLLIDO
                    3 -> RcsPart.PartState.COLOCADO
                    else -> RcsPart.PartState.EMPTY
                },
                false)
        }
    }

    /**
     * Replaces the generated data-class text to print under the RCSPart label with short field
     * names.
     */
    override fun toString(): String {
        return "RCSPart(desc=$description, pn=$partNumber, quantity=$quantity, type=$type, dummy=$dummy)"
    }
}
