package com.taltanex.sportler.managers.fileformats.gpx.elements

/**
 * href is the link element's attribute; text and type (a MIME type) are its optional children.
 */
class GPXLink {
    var href: String? = null
    var text: String? = null
    var type: String? = null
}
