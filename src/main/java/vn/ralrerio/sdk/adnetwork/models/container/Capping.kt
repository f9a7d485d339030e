/*
 * Gson-mapped record with an Int blacklist flag and four private Int fields, second through day;
 * data-class equality compares all five.
 */
package vn.ralrerio.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

data class Capping(
    @SerializedName("blacklist")
    val isBlacklist: Int,
    @SerializedName("second")
    private val second: Int,
    @SerializedName("minute")
    private val minute: Int,
    @SerializedName("hour")
    private val hour: Int,
    @SerializedName("day")
    private val day: Int
)
