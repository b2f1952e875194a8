/*
 * Maps the /api profile and search endpoints onto SearchApplicationService. Every handler gets an
 * AuthorizationContext built from the token. Endpoints without a tenant parameter use the caller's
 * own tenant. Query parameters are parsed here, filter lists through searchFilters, and everything
 * else is passed on unchanged. An IllegalArgumentException thrown by any handler becomes a 400
 * reply.
 */
package de.braretix.people.controller

import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.model.FacetFilterModel
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Operation
import java.time.LocalDate
import org.springframework.core.io.InputStreamResource
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api")
class ProfileController(private val searchApplicationService: SearchApplicationService) {

    /**
     * A facet filter is built only when facetFieldId is given; facetValue defaults to empty.
     * filter=dept:Sales&filter=dept:IT&filter=site:North becomes dept with Sales and IT, and site
     * with North. Empty entries, as from the empty default, are dropped. An entry without a colon
     * uses its whole text as both field id and value, because substringBefore and substringAfter
     * return the input when the delimiter is missing.
     */
    @GetMapping("/profiles")
    @Operation(summary = "Search profiles, or list a group's members.")
    fun allProfiles(
        authCtx: AuthorizationContext,
        @RequestParam(defaultValue = "") searchString: String,
        @RequestParam(name = "filter", defaultValue = "") filters: List<String>,
        @RequestParam facetFieldId: String?,
        @RequestParam(defaultValue = "") facetValue: String,
        @RequestParam contextGroupId: UserGroupId?,
        @RequestParam groupId: UserGroupId?,
        @RequestParam(defaultValue = "0") offset: Int,
        @RequestParam(defaultValue = "20") limit: Int
    ) = searchApplicationService.allProfiles(
        authCtx, searchString, searchFilters(filters), facetFieldId?.let { FacetFilterModel(it, facetValue) },
        contextGroupId, groupId, offset, limit
    )

    /**
     * Returns the CSV as an InputStreamResource, so it is written out as the stream is read, as an
     * attachment named profiles.csv. locale defaults to en and is passed on.
     */
    @GetMapping("/profiles/export")
    @Operation(summary = "Export profiles as CSV.")
    fun exportProfiles(
        authCtx: AuthorizationContext,
        @RequestParam(defaultValue = "") searchString: String,
        @RequestParam(name = "filter", defaultValue = "") filters: List<String>,
        @RequestParam groupId: UserGroupId?,
        @RequestParam(defaultValue = "en") locale: String
    ): ResponseEntity<InputStreamResource> = ResponseEntity.ok()
        .contentType(MediaType("text", "csv", Charsets.UTF_8))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=profiles.csv")
        .body(
            InputStreamResource(
                searchApplicationService.exportProfiles(authCtx, authCtx.tenantId, searchString, searchFilters(filters), groupId, locale)
            )
        )

    /**
     * The date is today in the server's default time zone.
     */
    @GetMapping("/profiles/birthdays")
    @Operation(summary = "List profiles by their next birthday.")
    fun birthdays(
        authCtx: AuthorizationContext,
        @RequestParam(defaultValue = "0") offset: Int,
        @RequestParam(defaultValue = "20") limit: Int
    ) = searchApplicationService.getBirthdayList(authCtx, LocalDate.now(), offset, limit)

    /**
     * Returns the attribute list of the caller's own tenant.
     */
    @GetMapping("/profiles/search-configuration")
    @Operation(summary = "Get the profile attributes.")
    fun searchConfiguration(authCtx: AuthorizationContext) =
        searchApplicationService.getSearchConfiguration(authCtx, authCtx.tenantId)

    /**
     * The path segment is bound to a ProfileId.
     */
    @GetMapping("/profiles/{profileId}")
    @Operation(summary = "Get one profile.")
    fun profile(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId) =
        searchApplicationService.getProfile(authCtx, profileId)

    @GetMapping("/profiles/{profileId}/groups")
    @Operation(summary = "List a profile's groups.")
    fun profileGroups(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId) =
        searchApplicationService.getProfileGroups(authCtx, profileId)

    /**
     * Searches the caller's own tenant; offset is 0 and limit 20 unless given.
     */
    @GetMapping("/search")
    @Operation(summary = "Search profiles and groups.")
    fun search(
        authCtx: AuthorizationContext,
        @RequestParam(defaultValue = "") searchString: String,
        @RequestParam(defaultValue = "0") offset: Int,
        @RequestParam(defaultValue = "20") limit: Int
    ) = searchApplicationService.allProfilesAndUserGroups(authCtx, authCtx.tenantId, searchString, offset, limit)

    /**
     * Spring splits the comma default into a set, so both types are searched. Values must be exact
     * enum names, because SearchService compares them with Type.name.
     */
    @GetMapping("/search/names")
    @Operation(summary = "Search profiles and groups by name.")
    fun searchInNames(
        authCtx: AuthorizationContext,
        @RequestParam(defaultValue = "") searchString: String,
        @RequestParam(name = "type", defaultValue = "PROFILE,USER_GROUP") types: Set<String>,
        @RequestParam(defaultValue = "0") offset: Int,
        @RequestParam(defaultValue = "20") limit: Int
    ) = searchApplicationService.searchInNames(authCtx, authCtx.tenantId, searchString, types, offset, limit)

    /**
     * Answers an IllegalArgumentException from any handler in this controller with 400 and the
     * exception message as the body.
     */
    @ExceptionHandler
    fun badRequest(e: IllegalArgumentException): ResponseEntity<String> = ResponseEntity.badRequest().body(e.message)

    /** Each `filter` is `<fieldId>:<value>`; values of one field are grouped. */
    private fun searchFilters(filters: List<String>) = filters
        .filter { it.isNotEmpty() }
        .groupBy({ it.substringBefore(':') }, { it.substringAfter(':') })
        .map { (id, values) -> SearchFilterModel(id, values) }
}
