package vn.ralrerio.sdk.adnetwork.models.bid

import android.content.Context
import android.os.Build

import com.google.gson.annotations.SerializedName

import java.util.Locale

import vn.ralrerio.sdk.internal.helper.SingletonHolder
import vn.ralrerio.sdk.internal.helper.UserAgent

/**
 * Gson-serialized description of the device the ad is shown on, read once when it is built.
 */
class Device(context: Context) {

    /**
     * The fields are private and are read only by Gson when the request is serialized.
     */
    @SerializedName("ua")
    private val userAgent: String = UserAgent.getInstance(context).getUserAgent()

    @SerializedName("make")
    private val make: String = Build.MANUFACTURER

    @SerializedName("model")
    private val model: String = Build.MODEL

    @SerializedName("os")
    private val os: String = "Android"

    @SerializedName("osv")
    private val osVersion: String = Build.VERSION.RELEASE

    /**
     * ISO-639-1 language code of the default locale.
     */
    @SerializedName("language")
    private val language: String = Locale.getDefault().language

    /**
     * Physical screen size in pixels.
     */
    @SerializedName("w")
    private val width: Int = context.resources.displayMetrics.widthPixels

    /**
     * Width and height follow the orientation at construction, and a later rotation or locale
     * change is not reflected.
     */
    @SerializedName("h")
    private val height: Int = context.resources.displayMetrics.heightPixels

    /**
     * The companion gives the instance through SingletonHolder, with ::Device as its factory.
     */
    companion object : SingletonHolder<Device, Context>(::Device)
}
