/*
 * REST endpoints under /api/config for the people web client and for managing a tenant's external
 * links. Every handler takes the caller's AuthorizationContext and scopes its work to that
 * context's tenantId. Link operations and feature settings are delegated to
 * ConfigApplicationService, while the external search settings come from FeatureToggleService. The
 * config endpoint combines these with permission checks into one Config object.
 */
package de.braretix.people.controller

import de.braretix.people.application.ConfigApplicationService
import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.config.FeatureToggleService
import de.braretix.people.controller.model.Config
import de.braretix.people.model.ExternalLinkId
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import io.swagger.v3.oas.annotations.Operation
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/config")
class ConfigController @Autowired constructor(
    private val configApplicationService: ConfigApplicationService,
    private val featureToggleService: FeatureToggleService
) {

    @GetMapping
    @Operation(summary = "Get the config object for the people webclient.")
    fun config(authCtx: AuthorizationContext): Config {
        // Loads the full link list only to learn whether at least one link exists for the tenant.
        val hasConfiguredLinks = configApplicationService.getExternalLinks(authCtx.tenantId, authCtx).isNotEmpty()
        // Supplies the birthday list and absence flags and the absence polling interval copied
        // into the result below.
        val featureConfig = configApplicationService.getFeatureConfig(authCtx)

        return Config(
            currentUser = authCtx.profileId,
            mayCreateUserGroups = mayCreateUserGroups(authCtx),
            externalSearchUrl = featureToggleService.getExternalSearchUrl(),
            externalSearchProfileFieldId = featureToggleService.getExternalSearchProfileFieldId(),
            hasConfiguredLinks = hasConfiguredLinks,
            mayManageTenant = mayManageTenant(authCtx),
            mayExportUsers = mayExportUsers(authCtx),
            birthdayListEnabled = featureConfig.isBirthdayListEnabled,
            absenceStatusEnabled = featureConfig.isAbsenceStatusEnabled,
            absenceNoteEnabled = featureConfig.isAbsenceNoteEnabled,
            absencePollingIntervalInMs = featureConfig.absencePollingIntervalInMs
        )
    }

    /**
     * True when the caller holds write permission on the PEOPLE core app for this tenant.
     */
    private fun mayCreateUserGroups(authCtx: AuthorizationContext): Boolean =
        authCtx.may(Role.writeApp(CoreApp.PEOPLE, authCtx.tenantId.id))

    /**
     * Unlike the two app checks, the manage role is built from the tenantId's string form rather
     * than its id.
     */
    private fun mayManageTenant(authCtx: AuthorizationContext): Boolean =
        authCtx.may(Role.manage(authCtx.tenantId.toString()))

    /**
     * Export permission on the PEOPLE app, reported to the client as mayExportUsers.
     */
    private fun mayExportUsers(authCtx: AuthorizationContext): Boolean =
        authCtx.may(Role.exportApp(CoreApp.PEOPLE, authCtx.tenantId.id))

    /**
     * Returns the id of the new link; the tenant comes from the caller's context, not from the
     * request body.
     */
    @PostMapping(path = ["/link"])
    @Operation(summary = "Creates a link pointing to an external resource")
    fun createExternalLink(authCtx: AuthorizationContext, @RequestBody createLinkDto: CreateLinkDto):
        ExternalLinkId =
        configApplicationService.createExternalLink(authCtx.tenantId, createLinkDto, authCtx)

    @GetMapping(path = ["/links"])
    @Operation(summary = "List all configured external links on a tenant")
    fun getExternalLinks(authCtx: AuthorizationContext): List<ExternalLinkConfig> =
        configApplicationService.getExternalLinks(authCtx.tenantId, authCtx)

    /**
     * The ids are read from the body of a DELETE request; the tenant again comes from the caller's
     * context.
     */
    @DeleteMapping(path = ["/links"])
    @Operation(summary = "Delete all the given external links on the given tenant")
    fun deleteExternalLinks(authCtx: AuthorizationContext, @RequestBody linkIds: List<ExternalLinkId>) =
        configApplicationService.deleteExternalLinks(authCtx.tenantId, linkIds, authCtx)
}
