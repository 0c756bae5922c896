package com.taltanex.sportler.managers.fileformats.gpx.elements

/**
 * The GPX fix values. The constants carry the exact text of the fix element, so
 * GPXFixType.valueOf reads it directly; the names starting with a digit need backticks.
 */
enum class GPXFixType {
    none,
    `2d`,
    `3d`,
    dgps,
    pps
}
