/*
 * Counts whole calendar years from an epoch-millisecond time to now, using Calendar's default time
 * zone.
 */
package com.taltanex.sportler.tooling

import java.util.Calendar

class DateTools {

    companion object {
        @JvmStatic
        fun getYearsSince(prevTime: Long): Int {

            val calendar1 = Calendar.getInstance()
            calendar1.timeInMillis = prevTime

            val calendar2 = Calendar.getInstance()
            // Example: a past time in March with now in January fifteen years later gives
            // difference 15, reduced to 14.
            val difference = calendar2[Calendar.YEAR] - calendar1[Calendar.YEAR]

            val isNextYear =
                calendar1.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH)

            val isCurrentYear =
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)

            // The same day of month counts as reached, so on the anniversary the full difference
            // is returned.
            val isNextDay =
                calendar1.get(Calendar.DAY_OF_MONTH) > calendar2.get(Calendar.DAY_OF_MONTH)

            // The anniversary has not been reached yet this year
            if (isNextYear || (isCurrentYear && isNextDay)) {
                return difference - 1
            }

            return difference
        }
    }
}
