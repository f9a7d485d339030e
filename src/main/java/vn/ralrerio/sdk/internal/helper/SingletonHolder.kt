/*
 * Builds one instance lazily from the creator and the first argument passed; every later call
 * returns that instance and ignores its argument.
 */
package vn.ralrerio.sdk.internal.helper

open class SingletonHolder<T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Released once used; instance is set by then.
                creator = null
                created
            }
        }
    }
}
