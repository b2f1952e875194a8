package de.braretix.people.business.externallink.model

import de.braretix.people.model.ExternalLinkId

/** A link to an external resource; `{profileId}` in [url] stands for the profile shown. */
data class ExternalLinkConfig(val id: ExternalLinkId, val name: String, val url: String)
