/*
 * Stateless checks for journey review: validating manual journey input, testing its times against
 * a window, detecting overlap among included journeys, and hashing source identifiers into an
 * order-independent fingerprint.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.security.MessageDigest

object JourneyReviewRules {
    fun validateManualJourney(input: ManualJourneyInput): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        // Any non-blank text or either timestamp counts; whitespace-only text does not.
        val hasValue = listOf(
            input.startLocationText,
            input.endLocationText,
            input.purpose,
            input.note,
        ).any { !it.isNullOrBlank() } ||
            input.startTimeEpochMillis != null ||
            input.endTimeEpochMillis != null
        if (!hasValue) {
            issues += ValidationIssue("manualJourney", "Enter at least one journey detail.")
        }
        val start = input.startTimeEpochMillis
        val end = input.endTimeEpochMillis
        // Compared only when both times exist; equal times pass.
        if (start != null && end != null && end < start) {
            issues += ValidationIssue("endTime", "End time cannot be before start time.")
        }
        return issues
    }

    /**
     * True when any supplied time is before the start or at or after the exclusive end; with no
     * times set it is false.
     */
    fun isOutsideWindow(
        input: ManualJourneyInput,
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long,
    ): Boolean = listOfNotNull(input.startTimeEpochMillis, input.endTimeEpochMillis).any {
        it < startEpochMillis || it >= endExclusiveEpochMillis
    }

    fun hasIncludedOverlap(copied: List<CopiedJourney>, manual: List<ManualJourney>): Boolean {
        val intervals = buildList {
            copied.filter { it.reviewState == JourneyReviewState.INCLUDED }
                .forEach { add(it.startTimeEpochMillis to it.endTimeEpochMillis) }
            manual.filter { it.reviewState == JourneyReviewState.INCLUDED }
                .mapNotNull { item -> item.startTimeEpochMillis?.let { start -> item.endTimeEpochMillis?.let { end -> start to end } } }
                .forEach(::add)
        }.sortedBy { it.first }
        // After sorting by start, each interval is compared with the one before it: (10,20) then
        // (15,30) overlaps because 15 < 20, but (10,20) then (20,30) does not.
        return intervals.indices.drop(1).any { index ->
            intervals[index].first < intervals[index - 1].second
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun candidateFingerprint(values: List<Pair<String, String>>): String {
        // Sorting by source then id gives [(b,2),(a,1)] and [(a,1),(b,2)] the same text and hash.
        val canonical = values.sortedWith(compareBy<Pair<String, String>> { it.first }.thenBy { it.second })
            .joinToString("\n") { (source, id) -> "$source|$id" }
        return MessageDigest.getInstance("SHA-256").digest(canonical.encodeToByteArray()).toHexString()
    }
}
