/*
 * Keeps each tenant's external links in the external_link table through plain SQL. Every statement
 * binds the tenant id, so a tenant can neither list nor delete another tenant's links.
 */
package de.braretix.people.business.externallink

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.TenantId
import java.util.UUID
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/** The external links configured per tenant. */
@Service
class ExternalLinkService(private val jdbcTemplate: JdbcTemplate) {

    /**
     * Ordering by id after name keeps links with equal names in a fixed order.
     */
    fun getConfiguredLinks(tenantId: TenantId): List<ExternalLinkConfig> =
        jdbcTemplate.query(
            "SELECT id, name, url FROM external_link WHERE tenant_id = ? ORDER BY name, id",
            { rs, _ -> ExternalLinkConfig(ExternalLinkId(rs.getString(1)), rs.getString(2), rs.getString(3)) },
            tenantId.asString()
        )

    fun createLink(tenantId: TenantId, name: String, url: String): ExternalLinkId {
        // Each call uses a fresh random UUID, so creating the same name and url twice yields two
        // links.
        val id = ExternalLinkId(UUID.randomUUID().toString())
        jdbcTemplate.update(
            "INSERT INTO external_link (id, tenant_id, name, url) VALUES (?, ?, ?, ?)",
            id.asString(), tenantId.asString(), name, url
        )
        return id
    }

    /** Deletes those of [ids] that belong to [tenantId]. */
    fun deleteLinks(tenantId: TenantId, ids: List<ExternalLinkId>) {
        // The ids travel as one comma-joined string, which the database's string_to_array splits
        // into an array. An empty list gives an empty array and deletes nothing.
        jdbcTemplate.update(
            "DELETE FROM external_link WHERE tenant_id = ? AND id = ANY(string_to_array(?, ','))",
            tenantId.asString(), ids.joinToString(",")
        )
    }
}
