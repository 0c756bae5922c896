/*
 * Mutable holder for GPX file metadata; every field is nullable and starts null, so readers must
 * check each before use.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

import java.util.HashMap

import org.joda.time.DateTime

class GPXMetadata {
    var name: String? = null
    var desc: String? = null
    var author: GPXAuthor? = null
    var copyright: GPXCopyright? = null
    var link: GPXLink? = null
    var time: DateTime? = null
    var keywords: String? = null
    var bounds: GPXBounds? = null
    /**
     * Values are typed as Any, so callers must cast them.
     */
    var extensions: HashMap<String, Any>? = null
}
