/*
 * Builds the profiles returned to callers from index rows and reads birthday reminders. The
 * two-argument getProfile lets a caller load the tenant's links once and reuse them for many
 * profiles.
 */
package de.braretix.people.business.profile

import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class ProfileService(private val jdbcTemplate: JdbcTemplate, private val externalLinkService: ExternalLinkService) {

    /** The profile with each of [configuredLinks], `{profileId}` in its url replaced by the profile's id. */
    fun getProfile(p: ProfileSearchReadModel, configuredLinks: List<ExternalLinkConfig>) = Profile(
        p.id, p.firstName, p.lastName, p.title, p.additionalTitle, p.active, p.attributes,
        configuredLinks.map { it.copy(url = it.url.replace("{profileId}", p.id.asString())) }
    )

    /**
     * Queries the links of the profile's tenant on every call. For profile p1, a url such as
     * /people/{profileId}/card becomes /people/p1/card.
     */
    fun getProfile(p: ProfileSearchReadModel) = getProfile(p, externalLinkService.getConfiguredLinks(p.tenantId))

    /** Those of [profileIds] for which [profileId] has a birthday reminder. */
    fun getBirthdayReminderProfiles(profileId: ProfileId, profileIds: Set<ProfileId>): Set<ProfileId> =
        jdbcTemplate.queryForList(
            "SELECT reminded_profile_id FROM birthday_reminder WHERE profile_id = ?", String::class.java, profileId.asString()
        ).map(::ProfileId).filter { it in profileIds }.toSet()
}
