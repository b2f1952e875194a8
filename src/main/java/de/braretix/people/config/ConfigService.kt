/*
 * Reads and writes the per-tenant feature switches in feature_config. It adds the absence polling
 * interval, which is set once for the whole service.
 */
package de.braretix.people.config

import de.braretix.people.model.TenantId
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/** The feature switches of each tenant; all are off for a tenant that has none stored. */
@Service
class ConfigService(
    private val jdbcTemplate: JdbcTemplate,
    @Value("\${people.absence.polling-interval:60s}") private val absencePollingInterval: Duration
) {

    /**
     * A tenant without a row gets every switch off. With the default interval of 60s,
     * absencePollingIntervalInMs is 60000.
     */
    fun getFeatureConfig(tenantId: TenantId): FeatureConfig =
        jdbcTemplate.query(
            "SELECT birthday_list, absence_status, absence_note FROM feature_config WHERE tenant_id = ?",
            { rs, _ ->
                FeatureConfig(rs.getBoolean(1), rs.getBoolean(2), rs.getBoolean(3), absencePollingInterval.toMillis())
            },
            tenantId.asString()
        ).firstOrNull() ?: FeatureConfig(false, false, false, absencePollingInterval.toMillis())

    fun setBirthdayListEnabled(tenantId: TenantId, enabled: Boolean) = set(tenantId, "birthday_list", enabled)

    fun setAbsenceStatusEnabled(tenantId: TenantId, enabled: Boolean) = set(tenantId, "absence_status", enabled)

    fun setAbsenceNoteEnabled(tenantId: TenantId, enabled: Boolean) = set(tenantId, "absence_note", enabled)

    /**
     * column comes only from the three setters above. The upsert inserts a row holding just this
     * column. On an existing tenant row, it changes only this column and leaves the other switches
     * as stored.
     */
    private fun set(tenantId: TenantId, column: String, enabled: Boolean) {
        jdbcTemplate.update(
            "INSERT INTO feature_config (tenant_id, $column) VALUES (?, ?) " +
                "ON CONFLICT (tenant_id) DO UPDATE SET $column = excluded.$column",
            tenantId.asString(), enabled
        )
    }
}
