/*
 * Error for a non-2xx server reply; status 429 or any 5xx counts as retryable, so 404 does not.
 */
package com.eldevan.honortimeguard.sync

import java.io.IOException

class RemoteApiException(
    val statusCode: Int,
    override val message: String,
) : IOException(message) {
    val retryable: Boolean
        get() = statusCode == 429 || statusCode >= 500
}
