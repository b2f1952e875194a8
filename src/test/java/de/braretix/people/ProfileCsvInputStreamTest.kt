/*
 * Checks that ProfileCsvInputStream writes the header line and then fetches pages of the given
 * size until a page is shorter than that size. With five profiles and pages of two, fetches happen
 * at offsets 0, 2 and 4. The last page holds one row and ends the stream.
 */
package de.braretix.people

import de.braretix.people.application.model.ProfileCsvInputStream
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProfileCsvInputStreamTest {

    @Test
    fun `every page is fetched until a short one`() {
        val profiles = (1..5).map { Profile(ProfileId(UUID.randomUUID().toString()), "F$it", "L\n$it", null, null, it > 1, mapOf(), listOf()) }
        val offsets = mutableListOf<Int>()
        val csv = ProfileCsvInputStream(
            "h",
            { offset -> offsets += offset; PagedResult(profiles.drop(offset).take(2), profiles.size) },
            listOf(ProfileAttributeConfig.FIRST_NAME, ProfileAttributeConfig.LAST_NAME, ProfileAttributeConfig.ACTIVE),
            2
        ).readAllBytes().decodeToString()
        // The last name holds a line break and so is quoted, while the active flag prints as true
        // or false.
        assertEquals("h\n" + (1..5).joinToString("") { "F$it;\"L\n$it\";${it > 1}\n" }, csv)
        assertEquals(listOf(0, 2, 4), offsets)
    }
}
