/*
 * Describes the host app for a bid request, serialized by Gson under the SerializedName keys. The
 * constructor fills bundle and version from the package info that PermissionChecker returns, and
 * name from the application label; id, domain, store URL and publisher stay null here. The ext
 * object nests one shared Source carrying the SDK version and source name.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import android.content.Context

import com.google.gson.annotations.SerializedName

import vn.ralrerio.sdk.internal.PermissionChecker
import vn.ralrerio.sdk.internal.helper.ContextBinding
import vn.ralrerio.sdk.internal.helper.SingletonHolder

class ApplicationInfo(context: Context) {
    
    @ContextBinding
    private val context: Context = context

    @SerializedName("id")
    private var id: String? = null

    @SerializedName("name")
    private var name: String? = null

    @SerializedName("bundle")
    private var bundle: String? = null

    @SerializedName("domain")
    private var domain: String? = null

    @SerializedName("storeurl")
    private var storeUrl: String? = null

    @SerializedName("ver")
    private var version: String? = null

    @SerializedName("publisher")
    private var publisher: Publisher? = null

    @SerializedName("ext")
    private val extension: Extension

    init {
        PermissionChecker.getPackageInfo(context).apply {
            bundle = packageName
            version = versionName
        }

        // getApplicationLabel returns a CharSequence, so toString yields the plain label text.
        name = with(context) {
            val packageManager = packageManager
            val applicationInfo = applicationInfo
            return@with packageManager.getApplicationLabel(applicationInfo)
        }.toString()

        extension = Extension()
    }

    class Extension() {
        @SerializedName("ralrerio")
        private val source: Source

        init {
            source = Source.getInstance()
        }

        /**
         * Only one Source exists, created in the companion, and every Extension points to it.
         */
        class Source {
            @SerializedName("version")
            val version: String

            init {
                version = "0.1.32"
            }

            @SerializedName("source")
            val source = "MBFUniversalSDK"

            companion object {
                fun getInstance(): Source {
                    return instance
                }

                private val instance = Source()
            }
        }
    }

    /**
     * The companion hands the constructor to SingletonHolder, whose argument type is Context.
     */
    companion object: SingletonHolder<ApplicationInfo, Context>(::ApplicationInfo)
}
