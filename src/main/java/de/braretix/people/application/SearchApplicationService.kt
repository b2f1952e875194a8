/*
 * Serves profile search requests. Each method checks permissions on the authorization context and
 * turns request models into validated search filters. It then calls the search service and, where
 * needed, turns read models into full profiles through the profile service. Field ids from
 * requests are looked up in an index of searchable fields, and an unknown id throws
 * IllegalArgumentException before any search runs. CSV export builds a header from fixed
 * attributes plus badge-visible configured ones, then gives the stream a per-offset fetch function
 * so rows are pulled one page at a time.
 */
package de.braretix.people.application

import com.google.common.collect.Maps
import de.braretix.people.application.model.FacetFilterModel
import de.braretix.people.application.model.ProfileCsvInputStream
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.application.utils.PagedResults
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.profile.ProfileAttributeTranslationService
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import java.time.LocalDate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class SearchApplicationService @Autowired constructor(
    private val searchService: SearchService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val externalLinkService: ExternalLinkService,
    private val profileAttributeTranslationService: ProfileAttributeTranslationService,
) {

    fun allProfiles(
        authCtx: AuthorizationContext,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        facetFilterModel: FacetFilterModel?,
        contextGroupId: UserGroupId?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int,
    ): PagedResult<ProfileSearchResult> {
        // A given group needs only read permission on that group. Without a group, the caller
        // needs the tenant-wide read role.
        if (groupId != null) {
            authCtx.check(StaticAction.READ, groupId)
        } else {
            authCtx.check(Role.read(authCtx.tenantId.asString()))
        }
        // Maps.uniqueIndex keys the searchable fields by id and throws IllegalArgumentException if
        // two fields share an id.
        val searchableFields = Maps.uniqueIndex(searchService.getSearchableFields(), SearchField::id)
        val searchFilter = searchFilterModel.map { SearchFilter(getValidSearchableField(searchableFields, it.id), it.values) }
        val facetFilter = getValidFacetContains(facetFilterModel, searchableFields)
        val tenantId = authCtx.tenantId
        val configuredLinks = externalLinkService.getConfiguredLinks(tenantId)

        // The cheaper group listing is used only when a group is set and there is no text, no
        // field filter and no facet filter. For example, groupId set with searchString "" and
        // empty filters goes to profilesInUserGroup, while any search text sends the request
        // through full search, which still receives groupId.
        val profiles: PagedResult<ProfileSearchReadModel> = if (groupId == null || searchString.isNotEmpty() || searchFilter.isNotEmpty() || facetFilter != null) {
            searchService.allProfiles(
                authCtx.tenantId, searchString, searchFilter, authCtx.searchRoles(), facetFilter,
                groupId, offset, limit
            )
        } else {
            // The last argument tells the group listing whether the caller holds the tenant manage
            // role.
            searchService.profilesInUserGroup(groupId, offset, limit, authCtx.may(Role.manage(authCtx.tenantId.toString())))
        }

        // Each row becomes a full profile with the tenant's configured links, flagged by whether
        // its group ids contain contextGroupId.
        return PagedResults.map(profiles) { p ->
            ProfileSearchResult(
                profileService.getProfile(p, configuredLinks),
                p.userGroupIds.contains(contextGroupId)
            )
        }
    }

    /**
     * Fetches one page of birthday rows visible under the caller's search roles, then asks which
     * of them the current profile has reminders for. Rows that toBirthdayProfile maps to null are
     * dropped from the page.
     */
    fun getBirthdayList(authCtx: AuthorizationContext, currentDate: LocalDate, offset: Int, limit: Int): PagedResult<BirthdayProfile> {
        val tenantId = authCtx.tenantId
        val birthdayList = searchService.birthdayList(
            tenantId, currentDate, authCtx.searchRoles(),
            offset, limit
        )
        val profileId = authCtx.profileId
        // Only ids on the current page are checked, so the reminder lookup is at most page-sized.
        val activeReminderProfileIds = profileService.getBirthdayReminderProfiles(
            profileId,
            birthdayList.rows.map { p -> p.id }.toSet()
        )
        return birthdayList.mapNotNull { p -> BirthdayProfile.toBirthdayProfile(p, activeReminderProfileIds) }
    }

    fun exportProfiles(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        groupId: UserGroupId?,
        locale: String,
    ): ProfileCsvInputStream {
        // The export role is checked for the tenantId parameter, which is also the tenant searched
        // below.
        authCtx.check(Role.exportApp(CoreApp.PEOPLE, tenantId.id))
        val profileAttributeConfigs = getAttributeConfigList()
        val translatedHeaderRow = getTranslatedHeaderRow(locale, profileAttributeConfigs)
        val searchableFields =
            Maps.uniqueIndex(searchService.getSearchableFields(), SearchField::id)
        val searchFilter = searchFilterModel.map { SearchFilter(getValidSearchableField(searchableFields, it.id), it.values) }
        val configuredLinks = externalLinkService.getConfiguredLinks(tenantId)
        // The header and column configs are computed once. The lambda runs a new search for each
        // offset with no facet filter and EXPORT_PAGE_LIMIT rows, and calls authCtx.searchRoles()
        // again on every page.
        return ProfileCsvInputStream(
            translatedHeaderRow,
            { offset ->
                PagedResults.map(
                    searchService
                        .allProfiles(tenantId, searchString, searchFilter, authCtx.searchRoles(), null, groupId, offset, EXPORT_PAGE_LIMIT)
                ) { p ->
                    profileService.getProfile(p, configuredLinks)
                }
            },
            profileAttributeConfigs,
            EXPORT_PAGE_LIMIT.toLong()
        )
    }

    private fun getTranslatedHeaderRow(
        locale: String,
        profileAttributeConfigs: List<ProfileAttributeConfig>
    ): String {
        // A name without a translation falls back to the raw attribute name. Each cell is
        // CSV-escaped and joined with ';', so the header column order matches
        // profileAttributeConfigs.
        val translatedAttributes = profileAttributeTranslationService.getTranslatedAttributes(locale)
        return profileAttributeConfigs
            .map { it.name }
            .map { translatedAttributes.getOrDefault(it, it) }
            .map { JustCsvUtils.csvEscape(it) }
            .joinToString(";")
    }

    private fun getAttributeConfigList(): List<ProfileAttributeConfig> {
        // These five columns always lead the export in this order.
        val configList = arrayListOf(
            ProfileAttributeConfig.TITLE,
            ProfileAttributeConfig.FIRST_NAME,
            ProfileAttributeConfig.LAST_NAME,
            ProfileAttributeConfig.ADDITIONAL_TITLE,
            ProfileAttributeConfig.ACTIVE
        )
        // filter runs to completion before addAll, so the name check compares only against the
        // five fixed entries and not against configured attributes added in the same call.
        configList.addAll(
            searchService.searchConfiguration
                .filter { it.isVisibleOnBadge }
                .filter { config ->
                    configList.none { it.name == config.name }
                }
        )
        return configList
    }

    private fun getValidFacetContains(
        facetFilter: FacetFilterModel?,
        searchableFields: Map<String, SearchField>
    ): FacetFilter? {
        if (facetFilter == null) {
            return null
        }
        val searchFieldId = facetFilter.searchFieldId
        val facetFilterField = getValidSearchableField(searchableFields, searchFieldId)
        // getSearchConfiguration yields an Optional. The facet filter survives only if that
        // configuration exists and is both facetable and supports searching in facets; otherwise
        // orElseThrow raises IllegalArgumentException with the field id.
        val searchConfiguration = searchService.getSearchConfiguration(facetFilterField)
        return searchConfiguration
            .filter { it.isFacetable }
            .filter { it.isSearchInFacetsSupported }
            .map {
                FacetFilter(
                    facetFilterField,
                    facetFilter.value
                )
            }
            .orElseThrow { IllegalArgumentException("Invalid facet filter id " + facetFilter.searchFieldId) }
    }

    private fun getValidSearchableField(
        searchFields: Map<String, SearchField>,
        searchFieldId: String
    ): SearchField {
        return searchFields[searchFieldId] ?: throw IllegalArgumentException("Invalid search field id: $searchFieldId")
    }

    fun allProfilesAndUserGroups(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        // The tenant read role is required, and results are further limited by the caller's search
        // roles.
        authCtx.check(Role.read(tenantId.asString()))
        val searchRoles = authCtx.searchRoles()
        return searchService.allProfilesAndUserGroups(tenantId, searchString, searchRoles, offset, limit)
    }

    fun searchInNames(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        types: Set<String>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        authCtx.check(Role.read(tenantId.asString()))
        val searchRoles = authCtx.searchRoles()
        return searchService.searchInNames(tenantId, searchString, searchRoles, types, offset, limit)
    }

    fun getProfile(authCtx: AuthorizationContext, profileId: ProfileId): Profile {
        // A profile that does not exist and one hidden from the caller's search roles both end in
        // NotFoundException.
        return searchService.findProfile(profileId, authCtx.searchRoles())?.let { profileService.getProfile(it) }
            ?: throw NotFoundException("Profile not found", profileId.asString())
    }

    fun getProfileGroups(authCtx: AuthorizationContext, profileId: ProfileId): Set<UserGroup> {
        // Builds a read role for each of the profile's groups and keeps only those the caller
        // holds. It then loads those groups and drops the all-tenant-users group, so the result
        // lists only groups the caller may read.
        return searchService.findProfile(profileId, authCtx.searchRoles())
            ?.let { profile ->
                profile.userGroupIds
                    .map { Role.read(it.asString()) }
                    .let { authCtx.filterRoles(it) }
                    .mapNotNull { rid ->
                        // the group id follows the '@' in the role string
                        try {
                            // If the string has no '@', indexOf returns -1 and the whole string
                            // goes to parse. Any IllegalArgumentException from parse drops that
                            // entry instead of failing the request.
                            UserGroupId.parse(rid.toString().let { it.substring(it.indexOf('@') + 1) })
                        } catch (ex: IllegalArgumentException) {
                            null
                        }
                    }
                    .toSet()
            }
            ?.let { userGroupService.getUserGroups(it).values }
            ?.filter { !it.isAllTenantUsers }
            ?.toSet()
            ?: throw NotFoundException("Profile not found", profileId.asString())
    }

    fun getSearchConfiguration(authCtx: AuthorizationContext, tenantId: TenantId): List<ProfileAttributeConfig> {
        // Returns the tenant-independent searchConfiguration after checking read on the given
        // tenant.
        authCtx.check(Role.read(tenantId.asString()))
        return searchService.searchConfiguration
    }

    companion object {
        /**
         * Used both as the row limit of each export query and as the page size handed to
         * ProfileCsvInputStream.
         */
        private const val EXPORT_PAGE_LIMIT = 200
    }
}
