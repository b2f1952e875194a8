package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.UUID

/** A tenant's id; in JSON and in role strings it is the plain id. */
data class TenantId @JsonCreator constructor(@JsonValue val id: String) {
    fun asString() = id
    override fun toString() = id
}

/** Base of the UUID-based ids: built from and written as their plain string. */
abstract class UuidId(private val uuid: UUID) {
    @JsonValue
    fun asString() = uuid.toString()
    override fun toString() = asString()
    override fun equals(other: Any?) = other?.javaClass == javaClass && (other as UuidId).uuid == uuid
    override fun hashCode() = uuid.hashCode()
}

class ProfileId @JsonCreator constructor(id: String) : UuidId(UUID.fromString(id))

class ExternalLinkId @JsonCreator constructor(id: String) : UuidId(UUID.fromString(id))

class UserGroupId @JsonCreator constructor(id: String) : UuidId(UUID.fromString(id)) {
    companion object {
        /** @throws IllegalArgumentException when [id] is no UUID */
        fun parse(id: String) = UserGroupId(id)
    }
}
