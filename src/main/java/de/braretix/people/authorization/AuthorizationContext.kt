package de.braretix.people.authorization

import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.Role
import org.springframework.security.access.AccessDeniedException

/** The caller of one request: its tenant, its profile and the roles its token holds. */
class AuthorizationContext(val tenantId: TenantId, val profileId: ProfileId, private val roles: Set<Role>) {

    fun may(role: Role) = role in roles

    /** @throws AccessDeniedException when the caller does not hold [role] */
    fun check(role: Role) {
        if (!may(role)) throw AccessDeniedException("Missing role $role")
    }

    fun check(action: StaticAction, groupId: UserGroupId) = check(Role.read(groupId.asString()))

    /** The ones of [roles] that the caller holds. */
    fun filterRoles(roles: Collection<Role>) = roles.filter { may(it) }

    /** The roles that decide which search results the caller sees. */
    fun searchRoles() = roles
}
