/*
 * Reads and creates user groups in the database and publishes every group's members to Kafka.
 * getUserGroups and createOrGetAllTenantUsersGroup serve lookups, and the checksum digests the
 * whole membership table. publishAllUserGroups runs on an InternalPublishAllUsergroupsEvent and
 * sends one record per group to the configured topic.
 */
package de.braretix.people.business.usergroup

import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service

@Service
class UserGroupService(
    private val jdbcTemplate: JdbcTemplate,
    private val kafkaTemplate: KafkaTemplate<String, String>,
    @Value("\${people.kafka.user-group-topic}") private val userGroupTopic: String
) {

    /**
     * The ids go in as one comma-joined string, which the database's string_to_array splits. Ids
     * without a row are absent from the map, and an empty set gives an empty map.
     */
    fun getUserGroups(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        jdbcTemplate.query(
            "SELECT id, tenant_id, name, all_tenant_users FROM user_group WHERE id = ANY(string_to_array(?, ','))",
            { rs, _ -> UserGroup(UserGroupId(rs.getString(1)), TenantId(rs.getString(2)), rs.getString(3), rs.getBoolean(4)) },
            ids.joinToString(",")
        ).associateBy { it.id }

    /** The id of the tenant's group of all its users, created on the first call. */
    fun createOrGetAllTenantUsersGroup(tenantId: TenantId): UserGroupId {
        // Every call makes a new UUID. On any conflict the insert is skipped, and the select below
        // finds the stored row.
        jdbcTemplate.update(
            "INSERT INTO user_group (id, tenant_id, name, all_tenant_users) VALUES (?, ?, 'All users', true) ON CONFLICT DO NOTHING",
            UUID.randomUUID().toString(), tenantId.asString()
        )
        // queryForObject throws when the tenant has no such row, or more than one.
        return UserGroupId(
            jdbcTemplate.queryForObject(
                "SELECT id FROM user_group WHERE tenant_id = ? AND all_tenant_users", String::class.java, tenantId.asString()
            )!!
        )
    }

    /** A hex digest over all memberships in a fixed order: it changes exactly when one does. */
    fun getUserGroupMembershipChecksum(): String =
        jdbcTemplate.queryForObject(
            "SELECT md5(coalesce(string_agg(group_id || ':' || profile_id, ',' ORDER BY group_id, profile_id), '')) " +
                "FROM user_group_membership",
            String::class.java
        )!!

    /** Sends each group to Kafka: key = its id, value = its members' profile ids, sorted, comma-separated. */
    @EventListener
    fun publishAllUserGroups(event: InternalPublishAllUsergroupsEvent) {
        // The left join keeps groups without members; their value is an empty string.
        jdbcTemplate.query(
            "SELECT g.id, coalesce(string_agg(m.profile_id, ',' ORDER BY m.profile_id), '') FROM user_group g " +
                "LEFT JOIN user_group_membership m ON m.group_id = g.id GROUP BY g.id"
        ) { rs -> kafkaTemplate.send(userGroupTopic, rs.getString(1), rs.getString(2)) }
        // Blocks until the records queued above have been sent.
        kafkaTemplate.flush()
    }
}
