/*
 * Marker type for the request that Repository.execute receives.
 */
package vn.ralrerio.sdk.domain.usecase

internal interface UseCaseParams
