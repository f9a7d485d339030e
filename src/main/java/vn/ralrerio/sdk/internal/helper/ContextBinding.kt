package vn.ralrerio.sdk.internal.helper

/**
 * Marks a field that holds an Android object the model needs at runtime, such as a Context; Gson
 * leaves it out of the JSON (see [GsonExclusionStrategy]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ContextBinding
