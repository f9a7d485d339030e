/*
 * A RemoteDataSource implementation with no body; it takes an Android Context.
 */
package vn.ralrerio.sdk.data.impl

import android.content.Context
import vn.ralrerio.sdk.data.RemoteDataSource

internal class RemoteDataSourceImpl(context: Context) : RemoteDataSource
