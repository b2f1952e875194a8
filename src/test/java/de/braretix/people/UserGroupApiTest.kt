/*
 * Tests the internal group endpoints. It checks that the all-users group is created once per
 * tenant and that the membership checksum follows the membership rows. It also checks that groups
 * published to the people.user-groups topic can be read back with the application's own
 * deserializers.
 */
package de.braretix.people

import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.MembershipDeserializer
import de.braretix.people.business.usergroup.model.UserGroupIdDeserializer
import de.braretix.people.model.UserGroupId
import java.time.Duration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils

class UserGroupApiTest : ApiTest() {
    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    @Test
    fun `each tenant has one all-users group`() {
        val id = call("/internal/$tenant/allUsersGroup").body
        // A second call returns the same id and another tenant gets a different one.
        assertEquals(id, call("/internal/$tenant/allUsersGroup").body)
        assertNotEquals(id, call("/internal/${uuid()}/allUsersGroup").body)
        // Exactly one row exists for the tenant, flagged all_tenant_users, after the repeated
        // calls.
        assertEquals(
            listOf(mapOf("id" to mapper.readTree(id).asText(), "all_tenant_users" to true)),
            jdbc.queryForList("SELECT id, all_tenant_users FROM user_group WHERE tenant_id = ?", tenant)
        )
    }

    @Test
    fun `the membership checksum changes exactly when a membership does`() {
        val before = call("/internal/userGroupMembershipChecksum").body
        val group = uuid()
        jdbc.update("INSERT INTO user_group_membership VALUES (?, ?)", group, uuid())
        assertNotEquals(before, call("/internal/userGroupMembershipChecksum").body)
        jdbc.update("DELETE FROM user_group_membership WHERE group_id = ?", group)
        // Removing the row restores the earlier checksum, so it depends only on the membership
        // rows present.
        assertEquals(before, call("/internal/userGroupMembershipChecksum").body)
    }

    @Test
    fun `publishing sends each group with its sorted members, read back by the deserializers`() {
        val group = uuid()
        val members = listOf(uuid(), uuid())
        jdbc.update("INSERT INTO user_group VALUES (?, ?, 'Team', false)", group, tenant)
        members.forEach { jdbc.update("INSERT INTO user_group_membership VALUES (?, ?)", group, it) }
        assertEquals(200, status("/internal/publish/groups", method = HttpMethod.POST))

        val consumer = DefaultKafkaConsumerFactory(
            KafkaTestUtils.consumerProps("test", "false", broker), UserGroupIdDeserializer(), MembershipDeserializer()
        ).createConsumer()
        // KafkaTestUtils' consumer settings start at the earliest offset, so records of other
        // groups arrive as well, and the map keeps the latest one per group.
        broker.consumeFromAnEmbeddedTopic(consumer, "people.user-groups")
        val published = mutableMapOf<UserGroupId, Membership>()
        val deadline = System.currentTimeMillis() + 30_000
        // Polling stops once this group's record arrives or after 30 seconds, and a miss fails the
        // assertion below.
        while (UserGroupId(group) !in published && System.currentTimeMillis() < deadline) {
            consumer.poll(Duration.ofSeconds(1)).forEach { published[it.key()] = it.value() }
        }
        // Members arrive as one string of their ids, sorted and joined by commas.
        assertEquals(Membership(members.sorted().joinToString(",")), published[UserGroupId(group)])
    }
}
