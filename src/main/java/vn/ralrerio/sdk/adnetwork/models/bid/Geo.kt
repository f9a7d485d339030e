package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * This object specifies the geographic location of the user
 */
class Geo {
    /**Latitude from -90 to 90*/
    @SerializedName("lat")
    var latitude: Float = 0f
    /**Longitude from -180 to 180*/
    @SerializedName("lon")
    var longitude: Float = 0f
    /**Source of location data. */
    @SerializedName("type")
    var type: GeoType? = null
    /**Estimated location accuracy in meters. */
    @SerializedName("accuracy")
    var accuracy: Int? = null
    /**Number of seconds since this geolocation fix was established. */
    @SerializedName("lastfix")
    var lastFix: Int? = null
    /**Service or provider used to determine geolocation from IP address if applicable (i.e., type = 2). */
    @SerializedName("ipservice")
    var ipService: IPLocationService? = null
    /**Country code. */
    @SerializedName("country")
    var country: String? = null
    /**Region of a country.*/
    @SerializedName("region")
    var region: String? = null
    /**Region of a country using FIPS 10-4 notation. */
    @SerializedName("regionfips104")
    var regionFIPS104: String? = null
    /**Metro code. */
    @SerializedName("metro")
    var metro: String? = null
    /**City. */
    @SerializedName("city")
    var city: String? = null
    /**Zip or postal code. */
    @SerializedName("zip")
    var zip: String? = null
    /**Local time as the number +/- of minutes from UTC. */
    @SerializedName("utcoffset")
    var localTime: Int? = null
    /**Extension object. */
    @SerializedName("ext")
    var extension: Any? = null

    /**
     * The numbers match the "type" codes, and are what is sent. IP_ADDRESS (2) is the case where
     * ipService applies.
     */
    @JsonAdapter(GeoType.Code::class)
    enum class GeoType(private val value: Int){
        GPS(1),
        IP_ADDRESS(2),
        USER_PROVIDED(3);

        internal class Code : JsonSerializer<GeoType> {
            override fun serialize(src: GeoType, type: Type, context: JsonSerializationContext) = JsonPrimitive(src.value)
        }
    }

    /**
     * Only meaningful alongside GeoType.IP_ADDRESS. The numbers are the "ipservice" codes, and are
     * what is sent.
     */
    @JsonAdapter(IPLocationService.Code::class)
    enum class IPLocationService(private val value: Int){
        IP2LOCATION(1),
        NEUSTAR(2),
        MAXMIND(3),
        NET_ACUITY(4);

        internal class Code : JsonSerializer<IPLocationService> {
            override fun serialize(src: IPLocationService, type: Type, context: JsonSerializationContext) = JsonPrimitive(src.value)
        }
    }
}
