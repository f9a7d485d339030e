/*
 * Names the three kinds of ad event that can be tracked.
 */
package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep

@Keep
enum class AdTrackerType {
    VIEWABLE, CLICKED, RENDERED
}
