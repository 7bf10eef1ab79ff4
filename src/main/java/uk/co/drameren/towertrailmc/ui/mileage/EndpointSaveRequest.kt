/*
 * Pairs endpoint details with a journey id and a start flag.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

data class EndpointSaveRequest(
    val journeyId: String,
    val start: Boolean,
    val details: EndpointDetails,
)
