/*
 * Wraps copied and manual journeys in one sealed type so one report list can hold both, each with
 * a key and a nullable start time.
 */
package uk.co.drameren.towertrailmc.ui.screens

import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney

internal sealed interface ReportJourneyItem {
    /**
     * The kind prefix keeps keys distinct even when a copied and a manual journey share an id.
     */
    val key: String
    val startTime: Long?

    data class Copied(val journey: CopiedJourney) : ReportJourneyItem {
        override val key = "copied:${journey.copiedJourneyId}"
        override val startTime = journey.startTimeEpochMillis
    }
    data class Manual(val journey: ManualJourney) : ReportJourneyItem {
        override val key = "manual:${journey.manualJourneyId}"
        override val startTime = journey.startTimeEpochMillis
    }
}
