/*
 * Thrown for an entity that is not found; Spring answers it with 404, and the message ends with ":
 * " and the id.
 */
package de.braretix.people.exceptions

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.NOT_FOUND)
class NotFoundException(message: String, val id: String) : RuntimeException("$message: $id")
