package com.taltanex.sportler.managers.fileformats.gpx.elements

/**
 * The author comes from the copyright element's attribute; year and license are child elements.
 * Each may stay null.
 */
class GPXCopyright {
    var author: String? = null
    var year: Int? = null
    var license: String? = null
}
