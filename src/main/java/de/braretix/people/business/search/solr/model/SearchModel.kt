package de.braretix.people.business.search.solr.model

/** A hit of the combined search: a profile or a user group. */
data class SearchModel(val type: Type, val id: String, val name: String) {
    enum class Type { PROFILE, USER_GROUP }
}
