/*
 * Puts role checks in front of a tenant's external links and feature switches, then hands the call
 * to the link and config services. Each tenant-scoped method checks the caller's role first. A
 * missing role throws AccessDeniedException before the service is reached. Listing links needs the
 * read role of the tenant; creating or deleting them needs its manage role.
 */
package de.braretix.people.application

import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.config.ConfigService
import de.braretix.people.config.FeatureConfig
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.TenantId
import de.braretix.permission.client.model.Role
import org.springframework.stereotype.Service

@Service
class ConfigApplicationService(
    private val externalLinkService: ExternalLinkService,
    private val configService: ConfigService
) {

    /**
     * The links come back sorted by name, then by id.
     */
    fun getExternalLinks(tenantId: TenantId, authCtx: AuthorizationContext): List<ExternalLinkConfig> {
        authCtx.check(Role.read(tenantId.asString()))
        return externalLinkService.getConfiguredLinks(tenantId)
    }

    /**
     * Takes the tenant from the token, so callers get the switches of their own tenant.
     */
    fun getFeatureConfig(authCtx: AuthorizationContext): FeatureConfig = configService.getFeatureConfig(authCtx.tenantId)

    fun createExternalLink(tenantId: TenantId, createLinkDto: CreateLinkDto, authCtx: AuthorizationContext): ExternalLinkId {
        authCtx.check(Role.manage(tenantId.asString()))
        return externalLinkService.createLink(tenantId, createLinkDto.name, createLinkDto.url)
    }

    fun deleteExternalLinks(tenantId: TenantId, linkIds: List<ExternalLinkId>, authCtx: AuthorizationContext) {
        authCtx.check(Role.manage(tenantId.asString()))
        externalLinkService.deleteLinks(tenantId, linkIds)
    }
}
