/*
 * Merges installed location packages and the personal location repository into a single set of
 * location rows. It produces them in two shapes: LocationReference rows for lookup and display,
 * and an ActivityMatchingSnapshot for activity derivation. snapshot and lookupSnapshot share the
 * private references builder, while derivationSnapshot repeats the same field mapping into domain
 * types. Both paths key package rows as packageId:locationId and personal rows as
 * personal:personalId. They then sort by that key, so output order does not depend on repository
 * order. The class holds no state of its own and reads both repositories afresh on every call.
 */
package uk.co.drameren.towertrailmc.data.location

import uk.co.drameren.towertrailmc.data.activity.ActivityLocationRepository
import uk.co.drameren.towertrailmc.data.activity.PersonalMatchingSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityEvidenceClass
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocation
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationOwnership
import uk.co.drameren.towertrailmc.domain.activity.ActivityMatchingSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityPackageSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityPersonalSnapshot
import uk.co.drameren.towertrailmc.provisioning.EvidenceClass
import uk.co.drameren.towertrailmc.provisioning.LocationPackage
import uk.co.drameren.towertrailmc.provisioning.resolveEvidenceClass

class CombinedLocationProvider(
    private val packages: LocationPackageRepository,
    private val personal: ActivityLocationRepository
) {
    /**
     * Covers only packages returned for matching plus every personal row, and leaves isActive as
     * LocationReference constructs it.
     */
    suspend fun snapshot(): List<LocationReference> = references(
        locationPackages = packages.activePackagesForMatching(),
        personalSnapshot = personal.personalSnapshotForMatching()
    )

    /**
     * Reads installed packages rather than only active ones, so rows of an inactive package still
     * resolve during lookup. The active id set is read before the rows and then applied per row:
     * with active = {p1}, a row from p2 gets isActive false, and a personal row with null
     * packageId gets true.
     */
    suspend fun lookupSnapshot(): List<LocationReference> {
        val active = packages.activePackageIds()
        // Package rows are active only while their package is active; personal rows always are.
        return references(
            locationPackages = packages.installedPackagesForLookup(),
            personalSnapshot = personal.personalSnapshotForMatching()
        ).map { reference ->
            reference.copy(isActive = reference.packageId == null || reference.packageId in active)
        }
    }

    /**
     * Package rows take their evidence class as stored in the package, while personal rows derive
     * it from locationType through resolveEvidenceClass. Every personal row carries the same
     * rowsSha256 from the personal metadata, which is null when that metadata is absent.
     */
    private fun references(
        locationPackages: List<LocationPackage>,
        personalSnapshot: PersonalMatchingSnapshot
    ): List<LocationReference> {
        val packageRows = locationPackages.flatMap { locationPackage ->
            locationPackage.rows.map { row ->
                LocationReference(
                    stableKey = "${locationPackage.manifest.packageId}:${row.locationId}",
                    locationId = row.locationId,
                    packageId = locationPackage.manifest.packageId,
                    packageVersion = locationPackage.manifest.packageVersion,
                    rowsSha256 = locationPackage.manifest.rowsSha256,
                    ownership = LocationOwnership.READ_ONLY_PACKAGE,
                    siteName = row.siteName,
                    postcode = row.postcode,
                    latitude = row.latitude,
                    longitude = row.longitude,
                    gateContinuationRadiusMeters = row.gateContinuationRadiusMeters,
                    locationType = row.locationType,
                    evidenceClass = row.evidenceClass,
                    externalSiteId = row.externalSiteId,
                    sourceFlag = row.sourceFlag,
                    role = row.role.name
                )
            }
        }
        // Personal rows have no package, so packageId, packageVersion and sourceFlag stay null.
        // Their role is already a plain value and is copied as is, whereas package rows use
        // role.name.
        val personalRows = personalSnapshot.locations.map { row ->
            LocationReference(
                stableKey = "personal:${row.personalId}",
                locationId = row.personalId,
                packageId = null,
                packageVersion = null,
                rowsSha256 = personalSnapshot.metadata?.rowsSha256,
                ownership = LocationOwnership.PERSONAL_REPOSITORY,
                siteName = row.name,
                postcode = row.postcode,
                latitude = row.latitude,
                longitude = row.longitude,
                gateContinuationRadiusMeters = row.gateContinuationRadiusMeters,
                locationType = row.locationType,
                evidenceClass = resolveEvidenceClass(row.locationType),
                externalSiteId = row.externalSiteId,
                sourceFlag = null,
                role = row.role
            )
        }
        // The sort compares strings, not numbers, so p1:10 sorts before p1:9, and all personal:...
        // keys fall among package keys by plain character order.
        return (packageRows + personalRows).sortedBy(LocationReference::stableKey)
    }

    /**
     * Reads active packages and the personal snapshot once each, so the package summaries and the
     * location list describe the same reads. The mapping matches references, except that evidence
     * classes are converted to the domain enum.
     */
    suspend fun derivationSnapshot(): ActivityMatchingSnapshot {
        val activePackages = packages.activePackagesForMatching()
        val persistedPersonal = personal.personalSnapshotForMatching()
        val packageLocations = activePackages.flatMap { locationPackage ->
            locationPackage.rows.map { row ->
                ActivityLocation(
                    stableKey = "${locationPackage.manifest.packageId}:${row.locationId}",
                    locationId = row.locationId,
                    packageId = locationPackage.manifest.packageId,
                    packageVersion = locationPackage.manifest.packageVersion,
                    rowsSha256 = locationPackage.manifest.rowsSha256,
                    ownership = ActivityLocationOwnership.READ_ONLY_PACKAGE,
                    siteName = row.siteName,
                    postcode = row.postcode,
                    latitude = row.latitude,
                    longitude = row.longitude,
                    gateContinuationRadiusMeters = row.gateContinuationRadiusMeters,
                    rawLocationType = row.locationType,
                    evidenceClass = row.evidenceClass.toDomain(),
                    externalSiteId = row.externalSiteId,
                    sourceFlag = row.sourceFlag,
                    role = row.role.name
                )
            }
        }
        val personalLocations = persistedPersonal.locations.map { row ->
            ActivityLocation(
                stableKey = "personal:${row.personalId}",
                locationId = row.personalId,
                packageId = null,
                packageVersion = null,
                rowsSha256 = persistedPersonal.metadata?.rowsSha256,
                ownership = ActivityLocationOwnership.PERSONAL_REPOSITORY,
                siteName = row.name,
                postcode = row.postcode,
                latitude = row.latitude,
                longitude = row.longitude,
                gateContinuationRadiusMeters = row.gateContinuationRadiusMeters,
                rawLocationType = row.locationType,
                evidenceClass = resolveEvidenceClass(row.locationType).toDomain(),
                externalSiteId = row.externalSiteId,
                sourceFlag = null,
                role = row.role
            )
        }
        // Package summaries are ordered by packageId so the snapshot is stable across calls.
        // personal is null whenever the personal snapshot has no metadata, regardless of how many
        // personal locations it lists.
        return ActivityMatchingSnapshot(
            packages = activePackages.map { locationPackage ->
                ActivityPackageSnapshot(
                    packageId = locationPackage.manifest.packageId,
                    packageVersion = locationPackage.manifest.packageVersion,
                    rowsSha256 = locationPackage.manifest.rowsSha256
                )
            }.sortedBy(ActivityPackageSnapshot::packageId),
            personal = persistedPersonal.metadata?.let { metadata ->
                ActivityPersonalSnapshot(metadata.datasetId, metadata.packageVersion, metadata.rowsSha256)
            },
            locations = (packageLocations + personalLocations).sortedBy(ActivityLocation::stableKey)
        )
    }
}

/**
 * Maps each provisioning evidence class to the domain class of the same name. The when is
 * exhaustive, so adding a constant to EvidenceClass stops compilation here until it is mapped.
 */
private fun EvidenceClass.toDomain(): ActivityEvidenceClass = when (this) {
    EvidenceClass.WORK -> ActivityEvidenceClass.WORK
    EvidenceClass.PERSONAL -> ActivityEvidenceClass.PERSONAL
    EvidenceClass.NONE -> ActivityEvidenceClass.NONE
}
