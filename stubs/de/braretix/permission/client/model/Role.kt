// Stand-in for the permission client's model (not available here): a role is an action on a
// resource, written "action@resource".
package de.braretix.permission.client.model

data class Role(val action: String, val resource: String) {

    override fun toString() = "$action@$resource"

    companion object {
        /** Reads the "action@resource" form back. */
        fun parse(role: String) = Role(role.substringBefore('@'), role.substringAfter('@'))

        fun read(resource: String) = Role("read", resource)

        fun manage(resource: String) = Role("manage", resource)

        fun writeApp(app: CoreApp, tenant: String) = Role("write:$app", tenant)

        fun exportApp(app: CoreApp, tenant: String) = Role("export:$app", tenant)
    }
}
