package de.braretix.people.business.event

import org.springframework.context.ApplicationEvent

/** Asks for all user groups to be published to Kafka. */
class InternalPublishAllUsergroupsEvent(source: Any) : ApplicationEvent(source)
