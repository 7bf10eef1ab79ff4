/*
 * An IOException whose message is meant to be shown to the user.
 */
package uk.co.drameren.towertrailmc.ui.updates

import java.io.IOException

class UpdateFailure(message: String) : IOException(message)
