/*
 * Runs one request, given as UseCaseParams, and returns any result, which may be null.
 */
package vn.ralrerio.sdk.domain

import vn.ralrerio.sdk.domain.usecase.UseCaseParams

internal interface Repository {
    fun execute(params: UseCaseParams): Any?
}
