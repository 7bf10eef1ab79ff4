/*
 * Checks a parsed location package, both its manifest and every row, and collects each problem as
 * a LocationPackageValidationIssue instead of stopping at the first. validate drives the pass:
 * manifest fields, row count and warnings, a case-insensitive LOCATION_ID uniqueness check,
 * per-row checks through validateRow and validateCommon, then manifest evidence totals against the
 * rows. Every helper appends to the same caller-owned list, so issues appear in call order.
 * normalize stands apart: it only reshapes a row's text and reports nothing.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.util.Locale
import java.util.UUID

object LocationPackageValidation {
    /**
     * Schema versions 1 through 2 inclusive are accepted, and anything else is reported.
     */
    internal const val LEGACY_SCHEMA_VERSION = 1
    internal const val CURRENT_SCHEMA_VERSION = 2
    /**
     * The limit counts UTF-8 bytes, not characters, and isBounded applies it.
     */
    internal const val MAX_TEXT_BYTES = 8 * 1024
    internal const val MAX_WARNINGS = 1_000
    internal const val MAX_ROWS = 100_000

    /**
     * Exactly two digits from 01 to 99, so "1", "00" and "100" all fail.
     */
    private val packageVersion = Regex("^(0[1-9]|[1-9][0-9])$")
    /**
     * Case is ignored, so uppercase hex digests also match.
     */
    private val sha256 = Regex("^[0-9a-f]{64}$", RegexOption.IGNORE_CASE)

    /**
     * Returns an empty list when the package passes, and otherwise every issue found, in check
     * order.
     */
    fun validate(locationPackage: LocationPackage): List<LocationPackageValidationIssue> = buildList {
        val issues = this
        val manifest = locationPackage.manifest
        validateUuid(manifest.packageId, "packageId", issues)
        if (!packageVersion.matches(manifest.packageVersion)) {
            issues += LocationPackageValidationIssue("packageVersion", "Package version must be 01 through 99.")
        }
        if (manifest.schemaVersion !in LEGACY_SCHEMA_VERSION..CURRENT_SCHEMA_VERSION) {
            issues += LocationPackageValidationIssue("schemaVersion", "Unsupported location package schema.")
        }
        validateRequiredText(manifest.displayName, "displayName", issues)
        validateRequiredText(manifest.publisherId, "publisherId", issues)
        validateRequiredText(manifest.publisherName, "publisherName", issues)
        validateHash(manifest.sourceSha256, "sourceSha256", issues)
        validateHash(manifest.rowsSha256, "rowsSha256", issues)
        if (manifest.createdAtEpochMillis <= 0L) {
            issues += LocationPackageValidationIssue("createdAt", "Created time is invalid.")
        }
        // An empty package or one with more than 100,000 rows is rejected.
        if (locationPackage.rows.isEmpty() || locationPackage.rows.size > MAX_ROWS) {
            issues += LocationPackageValidationIssue("rowCount", "Package row count is outside the supported range.")
        }
        if (manifest.rowCount != locationPackage.rows.size) {
            issues += LocationPackageValidationIssue("rowCount", "Package row count does not match.")
        }
        if (
            manifest.warnings.size > MAX_WARNINGS ||
            manifest.warnings.any { !it.isBounded() }
        ) {
            issues += LocationPackageValidationIssue("warnings", "Package warnings are invalid.")
        }
        // Ids are lowercased before they go into the set, so "ABC" and "abc" collide. any stops at
        // the first duplicate, so one issue is added however many repeats exist.
        val rowIds = mutableSetOf<String>()
        if (locationPackage.rows.any {
                !rowIds.add(it.locationId.lowercase(Locale.ROOT))
            }
        ) {
            issues += LocationPackageValidationIssue(
                "LOCATION_ID",
                "LOCATION_ID values must be unique."
            )
        }
        // Row numbers start at 2, so the row at index 0 is reported as "row 2".
        locationPackage.rows.forEachIndexed { index, row ->
            validateRow(row, index + 2, issues)
        }
        // The manifest's work, personal and zero-evidence totals must equal the tallies
        // evidenceCounts takes from the rows.
        val counts = locationPackage.rows.evidenceCounts()
        if (
            manifest.workCount != counts.work ||
            manifest.personalCount != counts.personal ||
            manifest.zeroEvidenceCount != counts.none ||
            locationPackage.rows.size != manifest.rowCount
        ) {
            issues += LocationPackageValidationIssue("evidenceCounts", "Package evidence counts do not match rows.")
        }
    }

    /**
     * Trims text, lowercases the ID and uppercases the postcode. Coordinates, radius and role pass
     * through unchanged, and nothing is validated here.
     */
    fun normalize(row: LocationPackageRow): LocationPackageRow = row.copy(
        locationId = row.locationId.trim().lowercase(Locale.ROOT),
        siteName = row.siteName.trim(),
        postcode = row.postcode.trim().uppercase(Locale.ROOT),
        locationType = normalizeLocationType(row.locationType),
        externalSiteId = row.externalSiteId.normalizedNullable(),
        sourceFlag = normalizeSourceFlag(row.sourceFlag)
    )

    /**
     * Runs the shared field checks, then length limits on the optional fields, then checks that
     * the role agrees with the evidence class resolved from locationType.
     */
    internal fun validateRow(
        row: LocationPackageRow,
        rowNumber: Int,
        issues: MutableList<LocationPackageValidationIssue>
    ) {
        validateCommon(
            locationId = row.locationId,
            idField = "LOCATION_ID",
            name = row.siteName,
            postcode = row.postcode,
            latitude = row.latitude,
            longitude = row.longitude,
            radius = row.gateContinuationRadiusMeters,
            locationType = row.locationType,
            rowNumber = rowNumber,
            issues = issues
        )
        if (row.externalSiteId != null && !row.externalSiteId.isBounded()) {
            issues += LocationPackageValidationIssue("row $rowNumber externalSiteId", "External Site ID is too long.")
        }
        if (row.sourceFlag != null && !row.sourceFlag.isBounded()) {
            issues += LocationPackageValidationIssue("row $rowNumber sourceFlag", "Source Flag is too long.")
        }
        // Resolved the same way as the row's evidenceClass property.
        val evidence = resolveEvidenceClass(row.locationType)
        // NONE accepts any evidence class. A GARAGE row whose type resolves to WORK, for example,
        // gets a role issue.
        when (row.role) {
            LocationRole.HOME, LocationRole.SHOP ->
                if (evidence != EvidenceClass.PERSONAL) {
                    issues += LocationPackageValidationIssue(
                        "row $rowNumber role",
                        "${row.role.displayName()} requires Location Type PERSONAL."
                    )
                }

            LocationRole.KEY_LOCATION ->
                if (evidence != EvidenceClass.WORK) {
                    issues += LocationPackageValidationIssue(
                        "row $rowNumber role",
                        "Key Location requires Location Type WORK."
                    )
                }

            LocationRole.GARAGE ->
                if (evidence != EvidenceClass.NONE) {
                    issues += LocationPackageValidationIssue(
                        "row $rowNumber role",
                        "Garage must have a blank or unrecognised Location Type."
                    )
                }

            LocationRole.NONE -> Unit
        }
    }

    private fun validateCommon(
        locationId: String,
        idField: String,
        name: String,
        postcode: String,
        latitude: Double,
        longitude: Double,
        radius: Int?,
        locationType: String?,
        rowNumber: Int,
        issues: MutableList<LocationPackageValidationIssue>
    ) {
        validateUuid(locationId, "row $rowNumber $idField", issues)
        validateRequiredText(name, "row $rowNumber name", issues)
        validateRequiredText(postcode, "row $rowNumber postcode", issues)
        // NaN and infinities fail, and the bounds are inclusive, so exactly 90.0 passes.
        if (!latitude.isFinite() || latitude !in -90.0..90.0) {
            issues += LocationPackageValidationIssue("row $rowNumber latitude", "Latitude is invalid.")
        }
        if (!longitude.isFinite() || longitude !in -180.0..180.0) {
            issues += LocationPackageValidationIssue("row $rowNumber longitude", "Longitude is invalid.")
        }
        // A null radius is allowed, and zero passes.
        if (radius != null && radius < 0) {
            issues += LocationPackageValidationIssue("row $rowNumber radius", "Radius must be non-negative.")
        }
        // A null type is allowed, and only its length is checked here.
        if (locationType != null && !locationType.isBounded()) {
            issues += LocationPackageValidationIssue("row $rowNumber locationType", "Location Type is too long.")
        }
    }

    private fun validateUuid(
        value: String,
        field: String,
        issues: MutableList<LocationPackageValidationIssue>
    ) {
        // UUID.fromString accepts short segments such as "1-1-1-1-1", but its canonical string
        // then differs, so only the full 8-4-4-4-12 form passes. Parse exceptions become false.
        val valid = runCatching {
            UUID.fromString(value).toString().equals(value, ignoreCase = true)
        }.getOrDefault(false)
        if (!valid) issues += LocationPackageValidationIssue(field, "$field must be a UUID.")
    }

    private fun validateHash(
        value: String,
        field: String,
        issues: MutableList<LocationPackageValidationIssue>
    ) {
        if (!sha256.matches(value)) {
            issues += LocationPackageValidationIssue(field, "$field must be SHA-256.")
        }
    }

    private fun validateRequiredText(
        value: String,
        field: String,
        issues: MutableList<LocationPackageValidationIssue>
    ) {
        // Whitespace-only text fails as well as oversized text, both under one message.
        if (value.isBlank() || !value.isBounded()) {
            issues += LocationPackageValidationIssue(field, "$field is required and must be bounded.")
        }
    }

    /**
     * Counts UTF-8 bytes, so 3,000 three-byte characters make 9,000 bytes and fail the 8,192
     * limit.
     */
    private fun String.isBounded(): Boolean =
        encodeToByteArray().size <= MAX_TEXT_BYTES
}
