package de.braretix.people.business.profile.model

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.model.ProfileId

/** A profile as shown to callers, with the tenant's links made out for it. */
data class Profile(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val title: String?,
    val additionalTitle: String?,
    val active: Boolean,
    val attributes: Map<String, String>,
    val links: List<ExternalLinkConfig>
)
