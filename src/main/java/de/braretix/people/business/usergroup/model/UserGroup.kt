/*
 * Holds a group's tenant, its name and whether it is the tenant's all-users group.
 */
package de.braretix.people.business.usergroup.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class UserGroup(val id: UserGroupId, val tenantId: TenantId, val name: String, val isAllTenantUsers: Boolean)
