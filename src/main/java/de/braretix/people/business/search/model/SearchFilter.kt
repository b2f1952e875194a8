package de.braretix.people.business.search.model

/** Matches where the field's value equals one of [values]. */
data class SearchFilter(val field: SearchField, val values: List<String>)

/** Matches where the field's value contains [value], ignoring case. */
data class FacetFilter(val field: SearchField, val value: String)
