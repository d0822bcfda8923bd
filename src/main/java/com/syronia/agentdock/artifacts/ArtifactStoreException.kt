/*
 * Defines an exception that carries a string code and a retryable flag, which defaults to false.
 */
package com.syronia.agentdock.artifacts

class ArtifactStoreException(
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
) : Exception(message)
