/*
 * Loads the translated attribute names for one locale from the translation table.
 */
package de.braretix.people.business.profile

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/**
 * A locale without rows yields an empty map. When a name repeats, toMap keeps its last row.
 */
@Service
class ProfileAttributeTranslationService(private val jdbcTemplate: JdbcTemplate) {

    /** Attribute name to its translated name in [locale]. */
    fun getTranslatedAttributes(locale: String): Map<String, String> =
        jdbcTemplate.query(
            "SELECT name, translation FROM profile_attribute_translation WHERE locale = ?",
            { rs, _ -> rs.getString(1) to rs.getString(2) },
            locale
        ).toMap()
}
