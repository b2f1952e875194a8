package de.braretix.people.application.utils

object JustCsvUtils {
    private val NEEDS_QUOTES = Regex("[;\"\r\n]")

    /** Wraps [value] in double quotes, doubling inner ones, when it holds `;`, `"` or a line break. */
    fun csvEscape(value: String) =
        if (NEEDS_QUOTES.containsMatchIn(value)) "\"" + value.replace("\"", "\"\"") + "\"" else value
}
