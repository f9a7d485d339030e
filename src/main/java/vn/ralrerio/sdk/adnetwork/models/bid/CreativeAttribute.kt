/*
 * Each attribute carries its numeric code in value, from 1 to 17, which equals its position in the
 * list plus one; value is private, so only this enum can read it.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Attributes that describe an ad creative, used to block creatives with them.
 */
enum class CreativeAttribute(private val value: Int) {
    AUDIO_AUTO_PLAY(1),
    AUDIO_USER_INITIATED(2),
    EXPANDABLE_AUTOMATIC(3),
    EXPANDABLE_CLICK_INITIATED(4),
    EXPANDABLE_ROLLOVER_INITIATED(5),
    IN_BANNER_VIDEO_AUTO_PLAY(6),
    IN_BANNER_VIDEO_USER_INITIATED(7),
    POP(8),
    PROVOCATIVE_OR_SUGGESTIVE(9),
    SHAKY_FLASHING(10),
    SURVEYS(11),
    TEXT_ONLY(12),
    USER_INTERACTIVE(13),
    WINDOWS_DIALOG_OR_ALERT(14),
    HAS_AUDIO_ON_OFF_BUTTON(15),
    AD_PROVIDES_SKIP_BUTTON(16),
    ADOBE_FLASH(17)
}
