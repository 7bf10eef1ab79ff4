/*
 * Subclasses AndroidX FileProvider unchanged, giving update files their own provider class.
 */
package uk.co.drameren.towertrailmc.ui.updates

import androidx.core.content.FileProvider

class ApkUpdateFileProvider : FileProvider()
