/*
 * Carries a tenant's feature switches and the absence polling interval.
 */
package de.braretix.people.config

data class FeatureConfig(
    val isBirthdayListEnabled: Boolean,
    val isAbsenceStatusEnabled: Boolean,
    val isAbsenceNoteEnabled: Boolean,
    val absencePollingIntervalInMs: Long
)
