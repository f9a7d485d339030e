/*
 * Plugged into Gson, this decides by field annotation alone, and every class stays serializable.
 */
package vn.ralrerio.sdk.internal.helper

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * Skips fields annotated with [ContextBinding].
 */
internal class GsonExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes): Boolean =
        f.getAnnotation(ContextBinding::class.java) != null

    /**
     * No class is ever skipped as a whole.
     */
    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
