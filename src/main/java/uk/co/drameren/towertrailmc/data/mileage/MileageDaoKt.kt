package uk.co.drameren.towertrailmc.data.mileage
