/*
 * Unchecked exception that carries only a message string and no cause.
 */
package com.dorronex.app.feature.order

class EvidenceFormError(message: String) : RuntimeException(message)
