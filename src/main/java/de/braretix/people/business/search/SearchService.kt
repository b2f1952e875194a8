/*
 * Answers profile, group and birthday searches from the indexed_profile and indexed_user_group
 * tables. Each search loads candidate rows through profiles and keeps those the caller's read
 * roles may see. It then filters and sorts them in memory and cuts the result with page, whose
 * total counts every match before paging. searchConfiguration queries the attribute table on each
 * access. reindexAllGroups rebuilds the group table that the combined searches read.
 */
package de.braretix.people.business.search

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.common.collect.ImmutableSetMultimap
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.profile.model.ProfileAttributeConfig.AttributeType
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.Role
import java.time.LocalDate
import java.time.MonthDay
import java.util.Optional
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/** Searches the index that other services fill; a row is visible with the read role of its tenant or of one of its groups. */
@Service
class SearchService(private val jdbcTemplate: JdbcTemplate, private val objectMapper: ObjectMapper) {

    /** The five static attributes, then the configured ones in their order. */
    val searchConfiguration: List<ProfileAttributeConfig>
        get() = listOf(
            ProfileAttributeConfig.TITLE,
            ProfileAttributeConfig.FIRST_NAME,
            ProfileAttributeConfig.LAST_NAME,
            ProfileAttributeConfig.ADDITIONAL_TITLE,
            ProfileAttributeConfig.ACTIVE
        ) + jdbcTemplate.query(
            "SELECT name, type, visible_on_badge, searchable, facetable, clickable, phone_number " +
                "FROM profile_attribute ORDER BY position, name"
        ) { rs, _ ->
            ProfileAttributeConfig(
                AttributeType.valueOf(rs.getString(2)), rs.getString(1), rs.getBoolean(3), rs.getBoolean(4),
                rs.getBoolean(5), rs.getBoolean(6), rs.getBoolean(7), SearchField(rs.getString(1)), ImmutableSetMultimap.of()
            )
        }

    /**
     * Keeps the searchable attributes that have a search field. Each call reruns the attribute
     * query.
     */
    fun getSearchableFields(): List<SearchField> =
        searchConfiguration.filter { it.isSearchable }.mapNotNull { it.searchField.orElse(null) }

    /**
     * Fields compare by id, as data classes. No match gives an empty Optional.
     */
    fun getSearchConfiguration(field: SearchField): Optional<ProfileAttributeConfig> =
        Optional.ofNullable(searchConfiguration.firstOrNull { it.searchField.orElse(null) == field })

    /** Active profiles matching every term in some searchable field, every filter and the facet. */
    fun allProfiles(
        tenantId: TenantId,
        searchString: String,
        filters: List<SearchFilter>,
        searchRoles: Set<Role>,
        facetFilter: FacetFilter?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchReadModel> {
        // Read once here rather than inside the filter, because each read queries the database.
        val fields = getSearchableFields()
        // An empty searchString has no terms and matches every profile. A filter fails on a
        // profile that lacks the field, because null is in no value list. With a filter
        // dept:[Sales, IT], a profile in Sales passes and one in HR does not.
        return page(
            visibleProfiles(tenantId, searchRoles).filter { p ->
                p.active && (groupId == null || groupId in p.userGroupIds) &&
                    matches(fields.map(p::value), searchString) &&
                    filters.all { p.value(it.field) in it.values } &&
                    (facetFilter == null || p.value(facetFilter.field)?.contains(facetFilter.value, true) == true)
            }.sortedWith(BY_NAME),
            offset, limit
        )
    }

    /**
     * Selects members through the membership table and pages them by name. Inactive members are
     * dropped unless includeInactive is true.
     */
    fun profilesInUserGroup(groupId: UserGroupId, offset: Int, limit: Int, includeInactive: Boolean) = page(
        profiles("id IN (SELECT profile_id FROM user_group_membership WHERE group_id = ?)", groupId.asString())
            .filter { includeInactive || it.active }
            .sortedWith(BY_NAME),
        offset, limit
    )

    /** Active profiles with a birthday, ordered by their next birthday on or after [currentDate]. */
    fun birthdayList(tenantId: TenantId, currentDate: LocalDate, searchRoles: Set<Role>, offset: Int, limit: Int) = page(
        visibleProfiles(tenantId, searchRoles)
            .filter { it.active && it.birthday != null }
            .sortedWith(compareBy<ProfileSearchReadModel> { nextBirthday(it.birthday!!, currentDate) }.then(BY_NAME)),
        offset, limit
    )

    /**
     * Profiles match on every searchable field and groups on their name; both types are returned.
     */
    fun allProfilesAndUserGroups(tenantId: TenantId, searchString: String, searchRoles: Set<Role>, offset: Int, limit: Int) =
        searchModels(tenantId, searchString, searchRoles, ALL_TYPES, getSearchableFields(), offset, limit)

    /** Like [allProfilesAndUserGroups], but profiles match on their names only, and only [types] are returned. */
    fun searchInNames(tenantId: TenantId, searchString: String, searchRoles: Set<Role>, types: Set<String>, offset: Int, limit: Int) =
        searchModels(tenantId, searchString, searchRoles, types, listOf(SearchField.firstName, SearchField.lastName), offset, limit)

    /** The indexed profile, active or not, when the search roles may see it. */
    fun findProfile(profileId: ProfileId, searchRoles: Set<Role>): ProfileSearchReadModel? =
        profiles("id = ?", profileId.asString()).firstOrNull { visible(searchRoles, it.tenantId, it.userGroupIds) }

    /** Rebuilds the indexed groups from the groups table. */
    @Transactional
    fun reindexAllGroups() {
        // The delete and the insert run in one transaction, so a failing insert rolls the delete
        // back.
        jdbcTemplate.update("DELETE FROM indexed_user_group")
        jdbcTemplate.update("INSERT INTO indexed_user_group (id, tenant_id, name) SELECT id, tenant_id, name FROM user_group")
    }

    /**
     * Builds profile and group hits, merges them and sorts them by lowercase name before paging.
     * types holds enum names. With {"USER_GROUP"}, the profile branch is skipped and no profile
     * rows are loaded.
     */
    private fun searchModels(
        tenantId: TenantId,
        searchString: String,
        searchRoles: Set<Role>,
        types: Set<String>,
        profileFields: List<SearchField>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        val profiles = if (SearchModel.Type.PROFILE.name !in types) emptyList() else
            visibleProfiles(tenantId, searchRoles)
                .filter { p -> p.active && matches(profileFields.map(p::value), searchString) }
                .map { SearchModel(SearchModel.Type.PROFILE, it.id.asString(), "${it.firstName} ${it.lastName}") }
        // A group is visible with the tenant's read role or with the read role of that group, and
        // it matches on its name only.
        val groups = if (SearchModel.Type.USER_GROUP.name !in types) emptyList() else
            jdbcTemplate.query(
                "SELECT id, name FROM indexed_user_group WHERE tenant_id = ?",
                { rs, _ -> SearchModel(SearchModel.Type.USER_GROUP, rs.getString(1), rs.getString(2)) },
                tenantId.asString()
            ).filter { visible(searchRoles, tenantId, listOf(UserGroupId(it.id))) && matches(listOf(it.name), searchString) }
        // sortedBy is stable, so when a profile and a group share a name, the profile stays first.
        return page((profiles + groups).sortedBy { it.name.lowercase() }, offset, limit)
    }

    /**
     * Loads every profile of the tenant, then drops those the roles may not see.
     */
    private fun visibleProfiles(tenantId: TenantId, searchRoles: Set<Role>) =
        profiles("tenant_id = ?", tenantId.asString()).filter { visible(searchRoles, tenantId, it.userGroupIds) }

    /**
     * The tenant's read role sees every row; otherwise one group read role is enough. With roles
     * {read(g1)}, a profile in g1 and g2 is visible and a profile without groups is not.
     */
    private fun visible(searchRoles: Set<Role>, tenantId: TenantId, groupIds: List<UserGroupId>) =
        Role.read(tenantId.asString()) in searchRoles || groupIds.any { Role.read(it.asString()) in searchRoles }

    /** True when every whitespace-separated term occurs, ignoring case, in one of [values]. */
    private fun matches(values: List<String?>, searchString: String) =
        searchString.split(WHITESPACE).filter { it.isNotEmpty() }
            .all { term -> values.any { it?.contains(term, true) == true } }

    /**
     * A birthday that falls earlier in the year than from moves to next year. A birthday on the
     * day of from stays in this year, so today's birthdays sort first. By atYear, a 29 February
     * birthday falls on 28 February in a non-leap year.
     */
    private fun nextBirthday(birthday: LocalDate, from: LocalDate): LocalDate {
        val thisYear = MonthDay.from(birthday).atYear(from.year)
        return if (thisYear < from) MonthDay.from(birthday).atYear(from.year + 1) else thisYear
    }

    /**
     * condition is a fixed fragment with one placeholder, which argument fills. The subquery joins
     * the profile's group ids with commas and gives null when there are no memberships; null is
     * read as an empty list. The attributes column holds JSON that Jackson reads into the map.
     */
    private fun profiles(condition: String, argument: String): List<ProfileSearchReadModel> = jdbcTemplate.query(
        "SELECT id, tenant_id, first_name, last_name, title, additional_title, active, birthday, attributes, " +
            "(SELECT string_agg(group_id, ',') FROM user_group_membership WHERE profile_id = p.id) " +
            "FROM indexed_profile p WHERE $condition",
        { rs, _ ->
            ProfileSearchReadModel(
                ProfileId(rs.getString(1)), TenantId(rs.getString(2)), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), rs.getBoolean(7), rs.getObject(8, LocalDate::class.java),
                objectMapper.readValue(rs.getString(9)), rs.getString(10)?.split(',').orEmpty().map(::UserGroupId)
            )
        },
        argument
    )

    /**
     * total is the size before paging: 45 matches with offset 40 and limit 20 give 5 rows and a
     * total of 45. drop and take throw IllegalArgumentException on a negative offset or limit.
     */
    private fun <T> page(all: List<T>, offset: Int, limit: Int) = PagedResult(all.drop(offset).take(limit), all.size)

    companion object {
        private val WHITESPACE = Regex("\\s+")
        // Every type name, so the combined search returns both profiles and groups.
        private val ALL_TYPES = SearchModel.Type.values().map { it.name }.toSet()
        // The order ends with the id, so equal names sort the same way on every call and pages do
        // not overlap.
        private val BY_NAME = compareBy<ProfileSearchReadModel>({ it.lastName.lowercase() }, { it.firstName.lowercase() }, { it.id.asString() })
    }
}
