/*
 * Turns epoch milliseconds into text: either a calendar date in a caller-supplied SimpleDateFormat
 * pattern, or an elapsed duration as MM:SS, or H:MM:SS once it reaches an hour.
 */
package com.taltanex.sportler.view.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
   
   public static String format(String xformat, long epoch) {
      // A new formatter is built on every call, using the default time zone and locale.
      SimpleDateFormat myFormat = new SimpleDateFormat(xformat);
      String reportDate = myFormat.format(new Date(epoch));
      return reportDate;
   }

   public static String formatElapsedTime(long timeInMilliseconds) {
      StringBuilder sb = new StringBuilder();
      long elapsedSeconds = 0;
      long elapsedMinutes = 0;
      long elapsedHours = 0;
      // Under a minute, minutes stay 0, so 45500 ms gives "00:45".
      if (timeInMilliseconds < 60000) {
         elapsedSeconds = timeInMilliseconds / 1000;
      } else {
         // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed "1:02:05" with hours
         // unpadded.
         elapsedHours = timeInMilliseconds / (60 * 60 * 1000);
         // remove hours
         timeInMilliseconds = timeInMilliseconds - (elapsedHours * (60 * 60 * 1000));
         elapsedMinutes = timeInMilliseconds / (60 * 1000);
         // remove minutes
         timeInMilliseconds = timeInMilliseconds - (elapsedMinutes * (60 * 1000));
         // remaining seconds
         elapsedSeconds = timeInMilliseconds / 1000;
      }
      if (elapsedHours > 0) {
         // added one 0 to minutes
         sb.append(elapsedHours).append(":").append(formatDigits(elapsedMinutes)).append(":")
               .append(formatDigits(elapsedSeconds));
      } else {
          // added one 0 to minutes
          sb.append(formatDigits(elapsedMinutes)).append(":").append(formatDigits(elapsedSeconds));
      }
      return sb.toString();
   }

   // Add leading zeros
   private static String formatDigits(long number) {
      String formattedValue = "";
      // Values 0 to 9 get one leading zero, so 5 becomes "05".
      if (number < 10) {
         formattedValue = "0" + number;
      } else {
         formattedValue = Long.toString(number);
      }
      return formattedValue;
   }

}
