/*
 * A module-internal marker interface; it declares no members at all.
 */
package vn.ralrerio.sdk.data

internal interface RemoteDataSource
