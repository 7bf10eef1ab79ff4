/*
 * Thrown for an unsupported envelope, with no message or cause.
 */
package uk.co.drameren.towertrailmc.provisioning

class UnsupportedEnvelopeException : Exception()
