/*
 * Answers every use case with the local source's load() result, whatever the params; both sources
 * are supplied at construction.
 */
package vn.ralrerio.sdk.data.impl

import vn.ralrerio.sdk.data.LocalDataSource
import vn.ralrerio.sdk.data.RemoteDataSource
import vn.ralrerio.sdk.domain.Repository
import vn.ralrerio.sdk.domain.usecase.UseCaseParams

internal class DataRepositoryImpl(
    private val local: LocalDataSource,
    private val remote: RemoteDataSource
) :
    Repository {

    override fun execute(params: UseCaseParams): Any? = local.load()
}
