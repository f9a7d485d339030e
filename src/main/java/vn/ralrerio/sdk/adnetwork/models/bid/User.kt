package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object describes the user.
 */
class User {
    /**
     * Exchange-specific ID for the user.
     */
    @SerializedName("id")
    var id: String? = null

    /**
     * Buyer-specific ID for the user as mapped by the exchange for the buyer.
     */
    @SerializedName("buyeruid")
    var buyerUID: String? = null

    /**
     * Year of birth as a 4-digit integer.
     */
    @SerializedName("yob")
    var yearOfBirth: Int? = null

    /**
     * User’s gender is in form of char: “M” = male, “F” = female, “O” = other.
     */
    @SerializedName("gender")
    var gender: Char = Gender.OTHER.value

    /**
     * Comma separated list of keywords, interests, or intent.
     */
    @SerializedName("keywords")
    var keywords: String? = null

    /**
     * Optional feature to pass bidder data that was set in the exchange’s
     * cookie.
     */
    @SerializedName("customdata")
    var customData: String? = null

    /**
     * Optional object [Geo] to provide details on the user’s geo location and local time.
     */
    @SerializedName("geo")
    var geo: Geo? = null

    /**
     * Optional [Data] object with additional data about the user.
     */
    @SerializedName("data")
    var data: Data? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null

    /**
     * Enum class of Gender
     */
    enum class Gender(val value: Char) {
        /**
         * Char values are written as one-character strings, for example "M".
         */
        MALE('M'),
        FEMALE('F'),
        OTHER('O')
    }
}
