/*
 * A module-internal source whose load returns an untyped result, possibly null.
 */
package vn.ralrerio.sdk.data

internal interface LocalDataSource {
    fun load(): Any?
}
