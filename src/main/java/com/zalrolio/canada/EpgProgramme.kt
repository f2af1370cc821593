/*
 * One guide entry parsed by EpgApi; its nullable text fields are never blank.
 */
package com.zalrolio.canada

data class EpgProgramme(
    val start: Long,
    val stop: Long,
    val title: String,
    val category: String?,
    val description: String?,
    val status: String,
    val dvrUrl: String?
)
