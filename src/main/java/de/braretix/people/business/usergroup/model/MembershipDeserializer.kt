/*
 * Kafka deserializer that decodes record bytes as UTF-8 into a Membership; configure and close are
 * no-ops.
 */
package de.braretix.people.business.usergroup.model

import com.google.common.base.Charsets
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException

class MembershipDeserializer : Deserializer<Membership> {

    override fun configure(configs: Map<String, *>?, isKey: Boolean) = Unit

    /**
     * Only an IOException from the constructor is wrapped; other exceptions propagate unchanged.
     */
    override fun deserialize(topic: String, data: ByteArray): Membership =
        try {
            Membership(String(data, Charsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to Membership", e)
        }

    override fun close() = Unit
}
