package de.braretix.people.application.model

import de.braretix.people.business.profile.model.Profile

/** Profiles whose search field [id] has one of [values]. */
data class SearchFilterModel(val id: String, val values: List<String>)

/** Profiles whose search field [searchFieldId] contains [value]. */
data class FacetFilterModel(val searchFieldId: String, val value: String)

/** A found profile; [inContextGroup] when it is a member of the requested context group. */
data class ProfileSearchResult(val profile: Profile, val inContextGroup: Boolean)
