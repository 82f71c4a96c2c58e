package com.briridor.common.internal.dashparser

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/** True at a start tag, of [name] when one is given. */
fun XmlPullParser.isStartTag(name: String? = null): Boolean =
    eventType == XmlPullParser.START_TAG && (name == null || name == this.name)

/** True at the end tag of [name]. */
fun XmlPullParser.isEndTag(name: String): Boolean =
    eventType == XmlPullParser.END_TAG && name == this.name

/**
 * Writes the current token to [serializer]. At a start tag the whole element is copied, with its
 * attributes and content, and the parser is left on its end tag. A stray end tag is skipped.
 */
fun XmlPullParser.copyTagRecursive(serializer: XmlSerializer) {
    when (eventType) {
        XmlPullParser.START_TAG -> {
            serializer.startTag(namespace, name)
            copyAllAttributes(this, serializer)
            val depth = depth
            while (true) {
                nextToken()
                if (eventType == XmlPullParser.END_TAG && this.depth == depth) break
                if (eventType == XmlPullParser.END_DOCUMENT) return
                copyTagRecursive(serializer)
            }
            serializer.endTag(namespace, name)
        }
        XmlPullParser.TEXT -> serializer.text(text)
        XmlPullParser.CDSECT -> serializer.cdsect(text)
        XmlPullParser.ENTITY_REF -> serializer.entityRef(name)
        XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(text)
        XmlPullParser.PROCESSING_INSTRUCTION -> serializer.processingInstruction(text)
        XmlPullParser.COMMENT -> serializer.comment(text)
        XmlPullParser.DOCDECL -> serializer.docdecl(text)
        else -> {}
    }
}

/** The value of attribute [name] of the current start tag, or null. */
fun getAttributeValue(parser: XmlPullParser, name: String): String? = parser.getAttributeValue(null, name)

/** Copies every attribute of the current start tag to [serializer]. */
fun copyAllAttributes(parser: XmlPullParser, serializer: XmlSerializer) {
    copyAndModifyAttributes(parser, serializer) { _, value -> value }
}

/**
 * Copies the attributes of the current start tag to [serializer], each with the value [modify]
 * gives for its name and value; a null value drops the attribute.
 */
fun copyAndModifyAttributes(parser: XmlPullParser, serializer: XmlSerializer, modify: (name: String, value: String) -> String?) {
    for (i in 0 until parser.attributeCount) {
        val name = parser.getAttributeName(i)
        modify(name, parser.getAttributeValue(i))?.let {
            serializer.attribute(parser.getAttributeNamespace(i), name, it)
        }
    }
}

/**
 * Reads the text of the element [tag] the parser is on, up to its end tag, trimmed. Nested tags
 * are skipped; the parser is left on the end tag.
 */
fun parseNextText(parser: XmlPullParser, tag: String): String {
    val text = StringBuilder()
    while (!parser.isEndTag(tag) && parser.eventType != XmlPullParser.END_DOCUMENT) {
        parser.next()
        if (parser.eventType == XmlPullParser.TEXT) text.append(parser.text)
    }
    return text.toString().trim()
}
