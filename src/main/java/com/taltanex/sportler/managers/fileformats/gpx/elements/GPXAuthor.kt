/*
 * Holds a GPX author's optional name, email and link, all initially null.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

class GPXAuthor {
    var name: String? = null
    var email: GPXEmail? = null
    var link: GPXLink? = null
}
