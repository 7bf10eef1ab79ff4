/*
 * Marks whether a journey counts; only INCLUDED journeys enter the overlap check.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class JourneyReviewState { INCLUDED, IGNORED }
