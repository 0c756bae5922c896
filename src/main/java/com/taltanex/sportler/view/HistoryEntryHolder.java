/*
 * Binds one recorded history entry into a recycled list row. fillOutView stores the entry and then
 * fills the start and end times, the optional comment, three value columns (maximum speed, total
 * distance, maximum altitude) and the start and end locations. Each value column converts the
 * stored number from the unit it was recorded in to the display unit held in Configuration, and
 * prints it with one decimal place next to that unit's abbreviation. The two icon layouts are
 * looked up once in the constructor; every other subview is looked up again on each bind.
 */
package com.taltanex.sportler.view;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.tooling.UnitConverter;

import java.util.Calendar;

public class HistoryEntryHolder extends RecyclerView.ViewHolder{

    private static final String TAG = "HistoryEntryHolder";

    public final View historyEntryView;
    /**
     * Found once at construction and kept public, so code holding the holder can reach the two
     * icon layers without searching the row again.
     */
    public final RelativeLayout iconBack;
    public final RelativeLayout iconFront;

    /**
     * The entry most recently passed to fillOutView; null until the first bind, then replaced on
     * every rebind.
     */
    public HistoryEntryData historyEntryData;

    public HistoryEntryHolder(final View itemView){
        super(itemView);
        historyEntryView = itemView;
        iconBack = historyEntryView.findViewById(R.id.icon_back);
        iconFront = historyEntryView.findViewById(R.id.icon_front);
    }

    /**
     * A recycled row still holds the texts of the entry it showed before, so each call rewrites
     * them all from the given entry. The setters are independent of each other, so their order
     * does not matter.
     */
    public void fillOutView(HistoryEntryData historyEntryData){
        this.historyEntryData = historyEntryData;
        setDateTime(historyEntryView,historyEntryData);
        setComment(historyEntryView, historyEntryData);
        setSpeed(historyEntryView, historyEntryData);
        setDistance(historyEntryView, historyEntryData);
        setAltitude(historyEntryView, historyEntryData);
        setLocation(historyEntryView, historyEntryData);
    }

    private void setDateTime(View view, HistoryEntryData historyEntryData){
        TextView dateYear = view.findViewById(R.id.dateYear);
        TextView dateTime = view.findViewById(R.id.dateTime);

        // Both timestamps are epoch milliseconds, and Calendar.getInstance places them in the
        // device's default time zone.
        long timeStampStart = historyEntryData.getTimestampStart();
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(timeStampStart);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(historyEntryData.getTimestampEnd());

        // The medium date format follows the user's locale, and the result is upper-cased so any
        // month name in it shows in capitals.
        String dateString = DateFormat.getMediumDateFormat(view.getContext()).format(calendarStart.getTime()).toUpperCase();
        dateYear.setText(dateString);

        // The time format follows the device's 12/24-hour setting. Start and end share this one
        // formatter, giving for example "9:05 - 11:40".
        java.text.DateFormat df = DateFormat.getTimeFormat(view.getContext());
        String timeString = df.format(calendarStart.getTime()) +
                " - " +
                df.format(calendarEnd.getTime());
        dateTime.setText(timeString);
    }

    private static void setComment(View view, HistoryEntryData historyEntryData){
        TextView comment = view.findViewById(R.id.comment);
        // A null or empty comment clears the text and uses GONE, so the row takes no space for it.
        // Otherwise the comment is wrapped in parentheses, for example "icy" becomes "(icy)".
        // VISIBLE is set explicitly because a recycled row may have hidden this view for an
        // earlier entry.
        if(historyEntryData.getComment() == null || historyEntryData.getComment().isEmpty()){
            comment.setText(null);
            comment.setVisibility(View.GONE);
        }else{
            comment.setText("(" + historyEntryData.getComment() +")");
            comment.setVisibility(View.VISIBLE);
        }
    }

    private static void setSpeed(View view, HistoryEntryData historyEntryData){
        // Converts the stored maximum speed from its recorded unit to the configured display unit.
        // "%.1f" rounds to one decimal place using the default locale, so 12.345 shows as "12.3"
        // (or "12,3" where a comma is the decimal separator).
        float speed = UnitConverter.convert(historyEntryData.getSpeedUnit(), Configuration.unitForDisplayedSpeed, historyEntryData.getSpeedMax());

        // The layout has generic first, second and third columns, so each bind also writes the
        // header and unit text of its column.
        TextView speedHeader = view.findViewById(R.id.firstHeader);
        speedHeader.setText(view.getContext().getString(R.string.card_header_speed));
        TextView speedValue = view.findViewById(R.id.firstValue);
        speedValue.setText(String.format("%.1f",speed));
        TextView speedUnit = view.findViewById(R.id.firstUnit);
        speedUnit.setText(UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed));
    }

    private static void setDistance(View view, HistoryEntryData historyEntryData){
        // The total distance goes through the same conversion and one-decimal formatting as speed,
        // into the second column.
        float distance = UnitConverter.convert(historyEntryData.getDistanceUnit(), Configuration.unitForDisplayedDistance, historyEntryData.getDistanceTotal());

        TextView distanceHeader = view.findViewById(R.id.secondHeader);
        distanceHeader.setText(view.getContext().getString(R.string.card_header_distance));
        TextView distanceValue = view.findViewById(R.id.secondValue);
        distanceValue.setText(String.format("%.1f",distance));
        TextView distanceUnit = view.findViewById(R.id.secondUnit);
        distanceUnit.setText(UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance));
    }

    private static void setAltitude(View view, HistoryEntryData historyEntryData){
        // The maximum altitude fills the third column in the same way, converted to the configured
        // altitude display unit.
        double altitude = UnitConverter.convert(historyEntryData.getAltitudeUnit(), Configuration.unitForDisplayedAltitude, historyEntryData.getAltitudeMax());

        TextView altitudeHeader = view.findViewById(R.id.thirdHeader);
        altitudeHeader.setText(view.getContext().getString(R.string.card_header_altitude));
        TextView altitudeValue = view.findViewById(R.id.thirdValue);
        altitudeValue.setText(String.format("%.1f",altitude));
        TextView altitudeUnit = view.findViewById(R.id.thirdUnit);
        altitudeUnit.setText(UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude));
    }

    private static void setLocation(View view, HistoryEntryData historyEntryData){
        TextView locationStart = view.findViewById(R.id.location_start);
        // Both labels are filled first. The branches below then decide which of them stay visible,
        // and one branch overwrites the start label. Both location strings must be non-null,
        // because they are compared with equals.
        locationStart.setText(historyEntryData.getLocationStart());
        TextView locationEnd = view.findViewById(R.id.location_end);
        locationEnd.setText(historyEntryData.getLocationEnd());

        // The placeholder is matched by exact string equality. The branches below therefore
        // recognise an unknown location only if the stored label holds exactly this localized
        // text.
        String locationUnknown = view.getResources().getString(R.string.gps_location_unknown);

        // Identical start and end, including both unknown, show just the start label without an
        // arrow.
        if(historyEntryData.getLocationEnd().equals(historyEntryData.getLocationStart())){
            TextView locationArrow = view.findViewById(R.id.location_arrow);
            locationArrow.setVisibility(View.GONE);
            locationEnd.setVisibility(View.GONE);
        }else if((historyEntryData.getLocationStart().equals((locationUnknown))) && (!historyEntryData.getLocationEnd().equals(locationUnknown))){
            TextView locationArrow = view.findViewById(R.id.location_arrow);
            locationArrow.setVisibility(View.GONE);
            locationStart.setText(historyEntryData.getLocationEnd());
            locationEnd.setVisibility(View.GONE);
        }else if((!historyEntryData.getLocationStart().equals((locationUnknown))) && (historyEntryData.getLocationEnd().equals(locationUnknown))){
            TextView locationArrow = view.findViewById(R.id.location_arrow);
            locationArrow.setVisibility(View.GONE);
            locationEnd.setVisibility(View.GONE);
        }else{
            // Two different known places show as start, arrow, end. All three are made visible
            // again in case a previous entry hid them.
            TextView locationArrow = view.findViewById(R.id.location_arrow);
            locationArrow.setVisibility(View.VISIBLE);
            locationStart.setVisibility(View.VISIBLE);
            locationEnd.setVisibility(View.VISIBLE);
        }
    }
}
