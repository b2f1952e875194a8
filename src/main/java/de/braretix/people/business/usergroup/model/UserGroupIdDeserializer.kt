/*
 * Kafka deserializer that decodes record bytes as UTF-8 and parses the text with
 * UserGroupId.parse; it holds no state, so configure and close do nothing.
 */
package de.braretix.people.business.usergroup.model

import com.google.common.base.Charsets
import de.braretix.people.model.UserGroupId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException

class UserGroupIdDeserializer : Deserializer<UserGroupId> {

    override fun configure(configs: Map<String, *>?, isKey: Boolean) = Unit

    /**
     * Only an IOException is wrapped; other parse failures propagate unchanged.
     */
    override fun deserialize(topic: String, data: ByteArray): UserGroupId =
        try {
            UserGroupId.parse(String(data, Charsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to UserGroupId", e)
        }

    override fun close() = Unit
}
