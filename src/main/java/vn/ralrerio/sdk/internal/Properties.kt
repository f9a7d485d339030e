package vn.ralrerio.sdk.internal

/**
 * Properties of a tracked event or a viewed screen.
 */
class Properties : AnalyticsPayload {
    constructor() : super()

    /**
     * Copies the entries of map, the same way AnalyticsPayload does.
     */
    constructor(map: Map<String, Any?>) : super(map)
}
