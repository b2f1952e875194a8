/*
 * Serves a profile export as CSV bytes and fetches profile pages only when the bytes already built
 * run out. read hands out bytes from the current buffer. When the buffer is used up, read asks
 * pageFetcher for the next page at the running offset and renders each row through line and value.
 */
package de.braretix.people.application.model

import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.profile.model.ProfileAttributeConfig.StaticAttributeName
import de.braretix.people.model.PagedResult
import java.io.InputStream

/**
 * UTF-8 CSV of profiles: [header], then a line per profile with its value for each of [configs].
 * Pages are fetched by offset as the stream is read, until one comes back shorter than [pageSize].
 */
class ProfileCsvInputStream(
    header: String,
    private val pageFetcher: (Int) -> PagedResult<Profile>,
    private val configs: List<ProfileAttributeConfig>,
    private val pageSize: Long
) : InputStream() {

    /**
     * The header is served before any page is fetched.
     */
    private var buffer = "$header\n".toByteArray()
    private var position = 0
    /**
     * Advances by the rows actually returned, not by pageSize.
     */
    private var offset = 0
    private var lastPageRead = false

    override fun read(): Int {
        while (position == buffer.size) {
            if (lastPageRead) return -1
            val rows = pageFetcher(offset).rows
            offset += rows.size
            // With pageSize 20, a page of 7 rows ends the stream. A full last page of 20 costs one
            // more fetch, which comes back empty and ends it.
            lastPageRead = rows.size < pageSize
            buffer = rows.joinToString("") { line(it) + "\n" }.toByteArray()
            position = 0
        }
        // The mask maps each byte to 0..255, so a byte of a multibyte UTF-8 character is not read
        // as -1, the end of the stream.
        return buffer[position++].toInt() and 0xff
    }

    private fun line(profile: Profile) = configs.joinToString(";") { JustCsvUtils.csvEscape(value(profile, it.name)) }

    /**
     * A missing attribute or a null title becomes an empty field.
     */
    private fun value(profile: Profile, name: String): String = when (name) {
        StaticAttributeName.firstName.name -> profile.firstName
        StaticAttributeName.lastName.name -> profile.lastName
        StaticAttributeName.title.name -> profile.title
        StaticAttributeName.additionalTitle.name -> profile.additionalTitle
        StaticAttributeName.active.name -> profile.active.toString()
        else -> profile.attributes[name]
    } ?: ""
}
