package vn.ralrerio.sdk.extension

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Reads a VAST document: [vastXml] is the document itself, [trackers] its tracking URLs.
 */
internal class VastParser(vastTag: String) {
    val vastXml: String = vastTag

    /**
     * Tracking URLs by event name, in document order: each `<Tracking event="...">` under its
     * event, `<ClickTracking>` under "click" and `<NotViewable>` under "NotViewable". Each call
     * parses anew and returns a new map, so a caller may change what it gets.
     */
    fun trackers(): HashMap<String, ArrayList<String>> {
        val trackers = HashMap<String, ArrayList<String>>()
        // Malformed XML makes next throw XmlPullParserException out of trackers, since nothing
        // here catches it.
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(vastXml))
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // A Tracking element with no event attribute gives null, so its text is never
                // read.
                val event = when (parser.name) {
                    "Tracking" -> parser.getAttributeValue(null, "event")
                    "ClickTracking" -> "click"
                    "NotViewable" -> "NotViewable"
                    else -> null
                }
                if (event != null) {
                    // nextText leaves the parser on the element's end tag; CDATA comes back as text.
                    trackers.getOrPut(event) { ArrayList() }.add(parser.nextText().trim())
                }
            }
            eventType = parser.next()
        }
        // An event that does not appear in the document has no key, not an empty list.
        return trackers
    }
}
