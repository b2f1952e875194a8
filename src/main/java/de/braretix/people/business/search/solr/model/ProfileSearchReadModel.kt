/*
 * Holds one profile row of the index, with the group ids taken from its memberships.
 */
package de.braretix.people.business.search.solr.model

import de.braretix.people.business.search.model.SearchField
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.time.LocalDate

/** One profile of the search index. */
data class ProfileSearchReadModel(
    val id: ProfileId,
    val tenantId: TenantId,
    val firstName: String,
    val lastName: String,
    val title: String?,
    val additionalTitle: String?,
    val active: Boolean,
    val birthday: LocalDate?,
    val attributes: Map<String, String>,
    val userGroupIds: List<UserGroupId>
) {
    /**
     * The four name fields come from their own columns; any other field is looked up in attributes
     * by its id. An attribute named firstName is never reached. A missing attribute gives null.
     */
    fun value(field: SearchField): String? = when (field) {
        SearchField.firstName -> firstName
        SearchField.lastName -> lastName
        SearchField.title -> title
        SearchField.additionalTitle -> additionalTitle
        else -> attributes[field.id]
    }
}
