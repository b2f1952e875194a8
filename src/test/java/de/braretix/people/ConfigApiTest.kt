/*
 * Checks the /api/config endpoint and the endpoints around it. It covers config fields derived
 * from the caller's tenant and roles, external links kept per tenant, and feature switches toggled
 * through the internal endpoints. It also checks the status, version and API docs paths that need
 * no token.
 */
package de.braretix.people

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod

class ConfigApiTest : ApiTest() {

    @Test
    fun `config is computed from the caller's tenant and roles and needs a valid token`() {
        // write:PEOPLE and export:PEOPLE show up as mayCreateUserGroups and mayExportUsers.
        // Without manage on the tenant, mayManageTenant stays false.
        val config = json("/api/config", token("read@$tenant", "write:PEOPLE@$tenant", "export:PEOPLE@$tenant"))
        // The whole serialized string is compared, so field order, the empty defaults of a fresh
        // tenant and the 60000 ms polling interval are all pinned.
        assertEquals(
            """{"currentUser":"$sub","mayCreateUserGroups":true,"externalSearchUrl":null,"externalSearchProfileFieldId":null,""" +
                """"hasConfiguredLinks":false,"mayManageTenant":false,"mayExportUsers":true,"birthdayListEnabled":false,""" +
                """"absenceStatusEnabled":false,"absenceNoteEnabled":false,"absencePollingIntervalInMs":60000}""",
            config.toString()
        )
        // Both a missing token and a token signed with another secret give 403, not 401.
        assertEquals(403, status("/api/config"))
        assertEquals(403, status("/api/config", token("read@$tenant", secret = "another secret")))
    }

    @Test
    fun `links are created and deleted by managers and seen by readers of the same tenant only`() {
        val manager = token("read@$tenant", "manage@$tenant")
        val link = mapOf("name" to "Wiki", "url" to "https://wiki/{profileId}")
        assertEquals(403, status("/api/config/link", token("read@$tenant"), HttpMethod.POST, link))
        // The POST answers with the new link's id as a JSON string.
        val id = json("/api/config/link", manager, HttpMethod.POST, link).asText()
        assertEquals("""[{"id":"$id","name":"Wiki","url":"https://wiki/{profileId}"}]""", json("/api/config/links", token("read@$tenant")).toString())
        assertEquals(true, json("/api/config", manager)["hasConfiguredLinks"].asBoolean())

        val otherTenant = uuid()
        val other = token("read@$otherTenant", "manage@$otherTenant", tenantId = otherTenant)
        assertEquals("[]", json("/api/config/links", other).toString())
        // A manager of another tenant gets 200 for deleting this tenant's link, yet nothing is
        // removed, as the count of 1 below shows.
        json("/api/config/links", other, HttpMethod.DELETE, listOf(id))
        // read alone may list links but not delete them.
        assertEquals(403, status("/api/config/links", token("read@$tenant"), HttpMethod.DELETE, listOf(id)))
        assertEquals(1, json("/api/config/links", manager).size())
        json("/api/config/links", manager, HttpMethod.DELETE, listOf(id))
        assertEquals("[]", json("/api/config/links", manager).toString())
    }

    @Test
    fun `feature switches are kept per tenant and shown in the config`() {
        val reader = token("read@$tenant")
        for ((path, field) in listOf("birthdayList" to "birthdayListEnabled", "absence/status" to "absenceStatusEnabled", "absence/note" to "absenceNoteEnabled")) {
            // Each switch starts off for a fresh tenant. It is toggled through unauthenticated
            // internal endpoints and read back both there and in a reader's config.
            assertFalse(json("/internal/$tenant/$path")["enabled"].asBoolean())
            json("/internal/$tenant/$path/enable", method = HttpMethod.POST)
            assertEquals(true, json("/internal/$tenant/$path")["enabled"].asBoolean())
            assertEquals(true, json("/api/config", reader)[field].asBoolean())
            json("/internal/$tenant/$path/disable", method = HttpMethod.POST)
            assertFalse(json("/api/config", reader)[field].asBoolean())
        }
    }

    @Test
    fun `status, version and api docs need no token, and the docs hide internal paths and authCtx`() {
        assertEquals(200, status("/internal/status", method = HttpMethod.POST))
        // The version text is compared exactly, so this assertion follows every build version.
        assertEquals("25.1.11-4368", call("/internal/version").body)
        val docs = call("/v3/api-docs").body!!
        assertEquals("Just People - Public REST API", mapper.readTree(docs)["info"]["title"].asText())
        // A plain text search of the docs, so any mention of an internal path or authCtx fails it.
        assertFalse(docs.contains("/internal") || docs.contains("authCtx"))
        assertEquals(200, status("/swagger-ui/index.html"))
    }
}
