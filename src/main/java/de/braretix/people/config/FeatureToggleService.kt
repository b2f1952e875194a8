/*
 * Exposes the two external search settings from configuration.
 */
package de.braretix.people.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/** The external search settings; an empty setting is off (null). */
@Service
class FeatureToggleService(
    @Value("\${people.external-search.url:}") private val externalSearchUrl: String,
    @Value("\${people.external-search.profile-field-id:}") private val externalSearchProfileFieldId: String
) {
    /**
     * Both properties default to empty, so an unset property gives null; any other text is
     * returned as it is.
     */
    fun getExternalSearchUrl(): String? = externalSearchUrl.ifEmpty { null }

    fun getExternalSearchProfileFieldId(): String? = externalSearchProfileFieldId.ifEmpty { null }
}
