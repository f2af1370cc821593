/*
 * Holds the programme list from EpgApi, in response order.
 */
package com.zalrolio.canada

data class EpgResult(
    val programmes: List<EpgProgramme>
)
