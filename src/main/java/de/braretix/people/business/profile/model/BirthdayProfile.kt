/*
 * Holds what a birthday list shows of a profile: its name, its day and month of birth, and whether
 * the viewer's reminder is set.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId
import java.time.MonthDay

data class BirthdayProfile(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val birthday: MonthDay,
    val reminderActive: Boolean
) {
    companion object {
        /** Null for a profile without birthday. */
        fun toBirthdayProfile(profile: ProfileSearchReadModel, activeReminderIds: Set<ProfileId>): BirthdayProfile? =
            profile.birthday?.let {
                // MonthDay.from drops the year, so the birth year does not reach this model.
                BirthdayProfile(profile.id, profile.firstName, profile.lastName, MonthDay.from(it), profile.id in activeReminderIds)
            }
    }
}
