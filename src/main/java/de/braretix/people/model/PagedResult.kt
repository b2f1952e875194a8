package de.braretix.people.model

/** One page of [rows] out of [total] matches. */
data class PagedResult<T>(val rows: List<T>, val total: Int) {
    fun <R : Any> mapNotNull(transform: (T) -> R?) = PagedResult(rows.mapNotNull(transform), total)
}
