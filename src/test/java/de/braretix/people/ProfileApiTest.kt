/*
 * Tests the profile, search and export endpoints against rows inserted directly before each test.
 * The rows are a text attribute testCity with a 'test' translation, a group Team Nord and three
 * profiles. Anna and Bert are active and Carl is inactive, and Bert and Carl are in the group. ids
 * pulls a field out of each JSON row, so most assertions compare ordered id lists.
 */
package de.braretix.people

import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod

class ProfileApiTest : ApiTest() {
    val group = uuid()
    lateinit var anna: String
    lateinit var bert: String
    lateinit var carl: String

    fun profile(first: String, last: String, active: Boolean, birthday: LocalDate, city: String) = uuid().also {
        // Values are positional, so a change to indexed_profile's column order breaks this insert.
        // Attributes go in as a JSON object keyed by attribute id.
        jdbc.update("INSERT INTO indexed_profile VALUES (?, ?, ?, ?, NULL, NULL, ?, ?, ?)", it, tenant, first, last, active, birthday, "{\"testCity\":\"$city\"}")
    }

    @BeforeEach
    fun insertProfiles() {
        // These rows carry no tenant and are never removed, so ON CONFLICT DO NOTHING keeps the
        // second and later tests from failing on them.
        jdbc.update("INSERT INTO profile_attribute VALUES ('testCity', 99, 'TEXT', true, true, true, false, false) ON CONFLICT DO NOTHING")
        jdbc.update("INSERT INTO profile_attribute_translation VALUES ('testCity', 'test', 'Stadt') ON CONFLICT DO NOTHING")
        jdbc.update("INSERT INTO user_group VALUES (?, ?, 'Team Nord', false)", group, tenant)
        // Birthdays sit 30 years back, so only day and month matter: Bert's was yesterday, Carl's
        // is today and Anna's is in two days.
        val today = LocalDate.now().minusYears(30)
        // The JSON-escaped value is Berlin; "Mitte", holding both the CSV separator and quotes for
        // the export test.
        anna = profile("Anna", "Zeller", true, today.plusDays(2), "Berlin; \\\"Mitte\\\"")
        bert = profile("Bert", "Adler", true, today.minusDays(1), "Hamburg")
        carl = profile("Carl", "Meier", false, today, "Hamburg")
        listOf(bert, carl).forEach { jdbc.update("INSERT INTO user_group_membership VALUES (?, ?)", group, it) }
    }

    /**
     * Search rows wrap the profile under "profile", while other endpoints return it directly,
     * hence the fallback to the row itself. id may name another field, such as name.
     */
    fun ids(path: String, token: String, id: String = "id") = json(path, token)["rows"].map { (it["profile"] ?: it)[id].asText() }

    @Test
    fun `profiles are searched, filtered, faceted and paged`() {
        val reader = token("read@$tenant")
        val found = json("/api/profiles?searchString=BER&contextGroupId=$group", reader)
        // BER matches Bert's first name and Anna's city, ignoring case. Only Bert is in the
        // context group, and he comes first.
        assertEquals(listOf(bert to true, anna to false), found["rows"].map { it["profile"]["id"].asText() to it["inContextGroup"].asBoolean() })
        assertEquals(2, found["total"].asInt())
        // Carl Meier also holds 'a' and 'e', but being inactive he isn't listed to a plain reader.
        // That leaves Bert then Anna by last name, and offset 1 with limit 1 gives Anna.
        assertEquals(listOf(anna), ids("/api/profiles?searchString=a  e&offset=1&limit=1", reader))
        // Filters combine: Carl shares Hamburg but not the last name Adler.
        assertEquals(listOf(bert), ids("/api/profiles?filter=testCity:Hamburg&filter=lastName:Adler", reader))
        // The facet value matches "Mitte" inside the stored text despite its case.
        assertEquals(listOf(anna), ids("/api/profiles?facetFieldId=testCity&facetValue=mitte", reader))
        // An unknown field id in a filter or a facet gives 400.
        assertEquals(400, status("/api/profiles?filter=unknown:x", reader))
        assertEquals(400, status("/api/profiles?facetFieldId=unknown&facetValue=x", reader))
        // A token without roles is refused.
        assertEquals(403, status("/api/profiles", token()))
    }

    @Test
    fun `a group's members are listed to its readers, inactive ones to managers`() {
        assertEquals(listOf(bert), ids("/api/profiles?groupId=$group", token("read@$group")))
        // read on the group shows only active Bert, and adding manage on the tenant adds inactive
        // Carl. read on the tenant without the group gives 403.
        assertEquals(listOf(bert, carl), ids("/api/profiles?groupId=$group", token("read@$group", "manage@$tenant")))
        assertEquals(403, status("/api/profiles?groupId=$group", token("read@$tenant")))
    }

    @Test
    fun `birthdays come from today on, with the caller's reminders`() {
        jdbc.update("INSERT INTO birthday_reminder VALUES (?, ?)", sub, anna)
        val rows = json("/api/profiles/birthdays", token("read@$tenant"))["rows"]
        // The list starts at today: Anna in two days comes first, then Bert, whose birthday was
        // yesterday and falls next year. Inactive Carl is left out although his birthday is today.
        assertEquals(listOf(anna to true, bert to false), rows.map { it["id"].asText() to it["reminderActive"].asBoolean() })
    }

    @Test
    fun `export is a csv of every profile, allowed with the cookie alone`() {
        val exporter = token("read@$tenant", "export:PEOPLE@$tenant")
        // The token travels in the jwt cookie only, and locale=test makes the translation Stadt
        // the column header.
        val csv = call("/api/profiles/export?locale=test", exporter, cookie = true)
        assertEquals("text/csv;charset=UTF-8", csv.headers.contentType.toString())
        // Rows are ordered by last name, inactive Carl is missing, and Anna's city is quoted with
        // its quotes doubled.
        assertEquals(
            "title;firstName;lastName;additionalTitle;active;Stadt\n;Bert;Adler;;true;Hamburg\n;Anna;Zeller;;true;\"Berlin; \"\"Mitte\"\"\"\n",
            csv.body
        )
        // The cookie alone is refused on paths other than the export.
        assertEquals(403, call("/api/profiles", exporter, cookie = true).statusCode.value())
        // Without export:PEOPLE the export gives 403.
        assertEquals(403, status("/api/profiles/export", token("read@$tenant")))
    }

    @Test
    fun `profiles and groups are searched by name after a reindex`() {
        val reader = token("read@$tenant")
        json("/internal/reindex/groups", method = HttpMethod.POST)
        // Results of both kinds share one list ordered by name. Carl Meier matches 'e' but, being
        // inactive, is not listed.
        assertEquals(listOf("Anna Zeller", "Bert Adler", "Team Nord"), ids("/api/search?searchString=e", reader, "name"))
        assertEquals(listOf(anna), ids("/api/search?searchString=berlin", reader))
        // The names endpoint matches names only, so the city finds nothing.
        assertEquals(0, ids("/api/search/names?searchString=berlin", reader).size)
        assertEquals(listOf(group), ids("/api/search/names?searchString=e&type=USER_GROUP", reader))
        jdbc.update("DELETE FROM user_group WHERE id = ?", group)
        // Only after a reindex does the deleted group drop out of the search.
        json("/internal/reindex/groups", method = HttpMethod.POST)
        assertEquals(0, ids("/api/search?searchString=nord", reader).size)
    }

    @Test
    fun `a profile and its readable groups are shown to those who may see it`() {
        // The all-users group id comes back as a JSON string.
        val allUsers = mapper.readTree(call("/internal/$tenant/allUsersGroup").body).asText()
        jdbc.update("INSERT INTO user_group_membership VALUES (?, ?)", allUsers, bert)
        jdbc.update("INSERT INTO external_link VALUES (?, ?, 'Wiki', 'https://wiki/{profileId}')", uuid(), tenant)
        val groupReader = token("read@$group", "read@$allUsers")
        // The link's {profileId} placeholder is filled with the shown profile's id.
        assertEquals("https://wiki/$bert", json("/api/profiles/$bert", groupReader)["links"][0]["url"].asText())
        // Anna is in no group the caller reads, so she gives 404 rather than 403.
        assertEquals(404, status("/api/profiles/$anna", groupReader))
        // Only Team Nord is listed, not the all-users group the caller also reads.
        assertEquals(listOf("Team Nord"), json("/api/profiles/$bert/groups", groupReader).map { it["name"].asText() })
        // read on the tenant grants no group, so the list is empty.
        assertEquals(0, json("/api/profiles/$bert/groups", token("read@$tenant")).size())
    }

    @Test
    fun `the search configuration lists the static attributes, then the configured ones`() {
        val names = json("/api/profiles/search-configuration", token("read@$tenant")).map { it["name"].asText() }
        // The static attributes come in this fixed order, ahead of configured ones such as
        // testCity.
        assertEquals(listOf("title", "firstName", "lastName", "additionalTitle", "active", "testCity"), names)
    }
}
