/*
 * Transforms each row of a page and keeps the page's total count.
 */
package de.braretix.people.application.utils

import de.braretix.people.model.PagedResult

object PagedResults {
    fun <T, R> map(page: PagedResult<T>, transform: (T) -> R) = PagedResult(page.rows.map(transform), page.total)
}
