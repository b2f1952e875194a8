package de.braretix.people.controller.model

import de.braretix.people.model.ProfileId

/** The config object of the people web client. */
data class Config(
    val currentUser: ProfileId,
    val mayCreateUserGroups: Boolean,
    val externalSearchUrl: String?,
    val externalSearchProfileFieldId: String?,
    val hasConfiguredLinks: Boolean,
    val mayManageTenant: Boolean,
    val mayExportUsers: Boolean,
    val birthdayListEnabled: Boolean,
    val absenceStatusEnabled: Boolean,
    val absenceNoteEnabled: Boolean,
    val absencePollingIntervalInMs: Long
)
