// Stand-in for the permission client's model (not available here): the apps that roles name.
package de.braretix.permission.client.model

enum class CoreApp { PEOPLE }
