/*
 * Hidden maintenance and per-tenant feature endpoints under /internal. The security configuration
 * permits this path without authentication and excludes it from the JWT filter, so no handler here
 * receives an AuthorizationContext, and tenant ids arrive as path variables instead. The group
 * endpoints trigger republishing, reindexing or lookup of user groups. The birthday list and
 * absence endpoints read or toggle per-tenant flags through ConfigService, whose getFeatureConfig
 * backs each read.
 */
package de.braretix.people.controller

import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.config.ConfigService
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.context.ApplicationEventPublisher
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/internal"])
@Hidden
class InternalPeopleController(
    private val userGroupService: UserGroupService,
    private val searchService: SearchService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val configService: ConfigService
) {

    /**
     * Publishes an application event with this controller as its source; listeners of
     * InternalPublishAllUsergroupsEvent do the actual work.
     */
    @PostMapping("publish/groups")
    fun publishUserGroups() =
        applicationEventPublisher.publishEvent(InternalPublishAllUsergroupsEvent(this))

    @PostMapping("reindex/groups")
    fun reindexUserGroups() {
        searchService.reindexAllGroups()
    }

    /**
     * No-op handler; a successful call only shows that the service answers.
     */
    @PostMapping(value = ["status"])
    fun status() = Unit

    /**
     * Returns a fixed version string written into the code.
     */
    @GetMapping(value = ["version"], produces = ["text/plain"])
    fun version(): String = "25.1.11-4368"

    /**
     * Delegates to createOrGetAllTenantUsersGroup and returns the resulting group id for the
     * tenant.
     */
    @GetMapping(value = ["/{tenantId}/allUsersGroup"])
    fun getAllTenantUsersGroup(@PathVariable tenantId: TenantId): UserGroupId =
        userGroupService.createOrGetAllTenantUsersGroup(tenantId)

    /**
     * Plain-text checksum over user group memberships, as computed by UserGroupService.
     */
    @GetMapping(value = ["/userGroupMembershipChecksum"], produces = ["text/plain"])
    fun getUserGroupMembershipChecksum(): String =
        userGroupService.getUserGroupMembershipChecksum()

    @GetMapping(value = ["/{tenantId}/birthdayList"])
    fun getBirthdayListConfig(@PathVariable tenantId: TenantId): BirthdayListConfig =
        BirthdayListConfig(
            enabled = configService.getFeatureConfig(tenantId).isBirthdayListEnabled
        )

    /**
     * Response body for the birthday list read, holding only the enabled flag.
     */
    data class BirthdayListConfig(val enabled: Boolean)

    /**
     * The enable and disable endpoints return no body and only write the flag through
     * ConfigService.
     */
    @PostMapping(value = ["/{tenantId}/birthdayList/enable"])
    fun enableBirthdayList(@PathVariable tenantId: TenantId) {
        configService.setBirthdayListEnabled(tenantId, true)
    }

    @PostMapping(value = ["/{tenantId}/birthdayList/disable"])
    fun disableBirthdayList(@PathVariable tenantId: TenantId) {
        configService.setBirthdayListEnabled(tenantId, false)
    }

    @GetMapping(value = ["/{tenantId}/absence/status"])
    fun getAbsenceStatusConfig(@PathVariable tenantId: TenantId): AbsenceConfig =
        AbsenceConfig(
            enabled = configService.getFeatureConfig(tenantId).isAbsenceStatusEnabled
        )

    /**
     * Shared by the absence status and absence note reads, which each fill enabled from a
     * different flag.
     */
    data class AbsenceConfig(val enabled: Boolean)

    @PostMapping(value = ["/{tenantId}/absence/status/enable"])
    fun enableAbsence(@PathVariable tenantId: TenantId) {
        configService.setAbsenceStatusEnabled(tenantId, true)
    }

    @PostMapping(value = ["/{tenantId}/absence/status/disable"])
    fun disableAbsence(@PathVariable tenantId: TenantId) {
        configService.setAbsenceStatusEnabled(tenantId, false)
    }

    @GetMapping(value = ["/{tenantId}/absence/note"])
    fun getAbsenceNoteConfig(@PathVariable tenantId: TenantId): AbsenceConfig =
        AbsenceConfig(
            enabled = configService.getFeatureConfig(tenantId).isAbsenceNoteEnabled
        )

    @PostMapping(value = ["/{tenantId}/absence/note/enable"])
    fun enableAbsenceNote(@PathVariable tenantId: TenantId) {
        configService.setAbsenceNoteEnabled(tenantId, true)
    }

    @PostMapping(value = ["/{tenantId}/absence/note/disable"])
    fun disableAbsenceNote(@PathVariable tenantId: TenantId) {
        configService.setAbsenceNoteEnabled(tenantId, false)
    }
}
