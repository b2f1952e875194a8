/*
 * Starts the Spring Boot application and scans every component under the de.braretix packages.
 */
package de.braretix.people

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication(scanBasePackages = ["de.braretix"])
class PeopleApplication

fun main(args: Array<String>) {
    runApplication<PeopleApplication>(*args)
}
