package uk.co.drameren.towertrailmc.data.location
