/*
 * Lists eight intervention kinds, each pairing a numeric index from 1 to 8 with a display text.
 */
package app.model

enum class InterventionType(val index: Int, val text: String) {
    INTERVENTION_1(1, "Reactiva"),
    INTERVENTION_2(2, "Proactiva"),
    INTERVENTION_3(3, "Interno"),
    INTERVENTION_4(4, "Instalación"),
    INTERVENTION_5(5, "Proyecto"),
    INTERVENTION_6(6, "Entrega"),
    INTERVENTION_7(7, "Recuento de existencias"),
    INTERVENTION_8(8, "Recogida de equipos");
}
