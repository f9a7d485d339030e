package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object contains any legal, governmental, or industry regulations that apply to this request.
 */
class Regs{
    /**
     * Flag concerning COPPA (Children's Online Privacy Protection Act) for this request.
     */
    @SerializedName("coppa")
    var coppa: Int? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
