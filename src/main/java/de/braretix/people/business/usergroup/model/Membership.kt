package de.braretix.people.business.usergroup.model

/** A group's members as published to Kafka: their profile ids, sorted and comma-separated. */
data class Membership(val value: String)
