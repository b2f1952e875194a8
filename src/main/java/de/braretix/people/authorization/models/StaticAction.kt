/*
 * The action type that AuthorizationContext's group check takes.
 */
package de.braretix.people.authorization.models

enum class StaticAction { READ }
