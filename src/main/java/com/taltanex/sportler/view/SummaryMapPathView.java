/*
 * A custom view that draws a route as a white line with a dark-gray glow. drawPath does nothing
 * until onSizeChanged has created the bitmap. It clears the current path and hands the points to a
 * background task, which scales them into the padded view area. onPostExecute installs the
 * finished path and invalidates, and onDraw strokes it twice: the shadow first, then the white
 * line on top. The bitmap is read only for its width and height.
 */
package com.taltanex.sportler.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class SummaryMapPathView extends View {
    private static final String TAG = "SummaryMapPathView";

    /**
     * The inner padding is in pixels and is split evenly, so 16 leaves 8 on each edge.
     */
    private static final int canvasInnerPadding = 16;

    private Paint pathPaint;
    private Paint shadowPaint;
    private Path path;

    private Bitmap bitmap;

    private int viewWidth;
    private int viewHeight;

    public SummaryMapPathView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeWidth(4);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // The shadow has radius 4 and no offset, so the glow surrounds the line evenly. It is
        // drawn before the white stroke, which then covers its centre.
        shadowPaint.setShadowLayer(4.0f,0.0f,0.0f,Color.DKGRAY);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeWidth(4);

        path = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);

        // Zero sizes are skipped because Bitmap.createBitmap throws for a zero width or height.
        if(w > 0 && h > 0){
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    public void drawPath(List<LatLng> pathPositions){
        // A call made before the view has a size is dropped. Nothing is queued, so the caller must
        // call again after layout.
        if((bitmap != null) && (bitmap.getWidth() != 0)){
            // For example, a 300-pixel-wide bitmap leaves 284 pixels for the scaled coordinates.
            viewWidth = bitmap.getWidth() - canvasInnerPadding;
            viewHeight = bitmap.getHeight() - canvasInnerPadding;

            // onDraw skips a null path, so the view shows no route until the task finishes.
            path = null; //del previous path
            new CreatePathAsyncTask(pathPositions).execute();
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if(path != null){
            canvas.drawPath(path, shadowPaint);
            canvas.drawPath(path, pathPaint);
        }
    }

    private class CreatePathAsyncTask extends AsyncTask<String, Void, String>{
        private List<LatLng> pathPositions;
        private Path newPath;

        CreatePathAsyncTask(List<LatLng> mPathPositions){
            pathPositions = mPathPositions;
        }

        @Override
        protected String doInBackground(String... strings){
            float x;
            float y;
            // The bounds start at the opposite extremes, so the first position sets all four of
            // them. -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive
            // double, not the lowest value.
            double maxLat = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE;
            double maxLng = -Double.MAX_VALUE;
            double latPaint;
            double lngPaint;

            for(LatLng position : pathPositions){
                if(minLat > position.latitude){
                    minLat = position.latitude;
                }
                if(maxLat < position.latitude){
                    maxLat = position.latitude;
                }
                if(minLng > position.longitude){
                    minLng = position.longitude;
                }
                if(maxLng < position.longitude){
                    maxLng = position.longitude;
                }
            }

            double maxSpeReso = maxLat - minLat;
            double maxOstWest = maxLng - minLng;

            // The larger of the two spans divides both axes, so every fraction stays between 0 and
            // 1 and the longer extent reaches the full side.
            if(maxSpeReso < maxOstWest){
                maxSpeReso = maxOstWest;
            }
            // A single point, or identical points, give a span of 0. Replacing it with 1 avoids a
            // division that would produce NaN coordinates.
            if(maxSpeReso == 0){
                maxSpeReso = 1;
            }

            for(LatLng pos : pathPositions){
                //latitude grows northwards, so the y axis is flipped
                latPaint = 1.0d - ((pos.latitude - minLat) / maxSpeReso);
                // For example, with spans of 0.02 (latitude) and 0.01 (longitude), a point halfway
                // up the latitude range gets a latitude fraction of 0.5.
                lngPaint = (pos.longitude - minLng) / maxSpeReso;

                // Continuing the example: in a 284-pixel-wide area, a fraction of 0.5 becomes 142.
                // Adding the 8-pixel half-padding below gives x = 150.
                lngPaint = lngPaint * viewWidth;
                latPaint = latPaint * viewHeight;

                //add inner padding
                latPaint = latPaint + (canvasInnerPadding / 2);
                // The integer division gives exactly 8, half the padding.
                lngPaint = lngPaint + (canvasInnerPadding / 2);

                x = (float) lngPaint;
                y = (float) latPaint;

                // The task builds its own path, so the first point starts a new path with
                // moveTo and every later point adds a line.
                if(newPath == null){
                    newPath = new Path();
                    newPath.moveTo(x, y);
                }else{
                    newPath.lineTo(x, y);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result){
            // This runs on the UI thread, so the new path is installed and the redraw requested
            // there.
            path = newPath;
            invalidate();
        }
    }
}
