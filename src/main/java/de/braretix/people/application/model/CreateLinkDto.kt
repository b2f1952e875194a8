/*
 * Carries the name and url of a link to be created.
 */
package de.braretix.people.application.model

data class CreateLinkDto(val name: String, val url: String)
