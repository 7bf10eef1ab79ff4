/*
 * Names the two kinds of entry: travel or stop.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class TravelStopType { TRAVEL, STOP }
