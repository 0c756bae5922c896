package com.taltanex.sportler.managers.fileformats.gpx.elements

/**
 * GPX stores an address split in two attributes: id is the part before the "@", domain the part
 * after it.
 */
class GPXEmail {
    var id: String? = null
    var domain: String? = null
}
