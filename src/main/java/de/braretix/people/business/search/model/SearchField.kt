package de.braretix.people.business.search.model

/** A field of the search index: a profile's name fields or one of its attributes. */
data class SearchField(val id: String) {
    companion object {
        val firstName = SearchField("firstName")
        val lastName = SearchField("lastName")
        val title = SearchField("title")
        val additionalTitle = SearchField("additionalTitle")
    }
}
