package com.syvotia.mobile.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps strokes as point lists and renders them into an offscreen bitmap that onDraw copies to the
 * screen. The text form puts one stroke per line, separates points with ";" and writes each point
 * as "x,y"; the first point is absolute and the rest are deltas.
 */
public class SignatureView extends View
{
    // bitmap used to persist signature
    private Bitmap bitmap;
    // canvas to draw on bitmap
    private Canvas drawCanvas;
    private Paint backgroundPaint;
    private Paint strokePaint;
    // a stroke is a contiguous set of points
    private List<Stroke> strokes;
    private boolean readOnly;

    private class Stroke extends ArrayList<Point>
    {
        // draw strokes using one line per point
        public void draw(Canvas canvas, Paint paint)
        {
            // A stroke with fewer than 2 points, such as a single tap, draws nothing.
            if(size() < 2)
                return;
            for(int i = 0; i < size() - 1; i++)
            {
                Point p1 = get(i), p2 = get(i + 1);
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
            }
        }

        // add a point to the current stroke and draw it immediately
        public void addPointAndDraw(Canvas canvas, int x, int y, Paint paint)
        {
            Point newPoint = new Point(x, y);
            add(newPoint);
            // draw one line using the last 2 points
            int nbPoints = size();
            // need at least 2 points to draw
            if(nbPoints < 2)
                return;
            // Only the newest segment is drawn; earlier segments are already on the bitmap.
            Point t1 = get(nbPoints - 2), t2 = get(nbPoints - 1);
            canvas.drawLine(t1.x, t1.y, t2.x, t2.y, paint);
        }

        // compress points from the stroke using a conservative algorithm
        // storing only points that deviate from a virtual line by 1 degree.
        public void simplify()
        {
            // must have at least 3 points
            if(size() < 3)
                return;
            // offload result to a new list
            List<Point> out = new ArrayList<Point>();
            // cos(1°) ≈ 0.99985. A larger cosine means a smaller angle, so points within 1° count
            // as similar.
            double degreeSlope = Math.cos(1 * Math.PI / 180);
            // keep the first point
            Point vp1 = get(0), vp2 = get(1), pt = get(2);
            out.add(vp1);
            for(int i = 2; i < size(); i++)
            {
                pt = get(i);
                double lDist1 = ((double) (vp2.x - vp1.x) * (vp2.x - vp1.x) + (double) (vp2.y - vp1.y) * (vp2.y - vp1.y));
                double lDist2 = ((double) (vp1.x - pt.x) * (vp1.x - pt.x) + (double) (vp1.y - pt.y) * (vp1.y - pt.y));
                boolean similar = false;
                // only test the angle when pt lies farther from vp1 than vp2
                if(lDist2 > lDist1)
                {
                    double lDist3 = (double) (pt.x - vp2.x) * (pt.x - vp2.x) + (double) (pt.y - vp2.y) * (pt.y - vp2.y);
                    // By the law of cosines this is the cosine of the angle at vp1 between vp2 and
                    // pt. With vp1=(0,0) and vp2=(10,0), pt=(20,0) gives 400/400=1 (similar, so
                    // vp2 is dropped), while pt=(20,5) gives 400/412.3≈0.970, about 14° (not
                    // similar, so vp2 is kept). If vp1 equals vp2 the result is NaN, which
                    // compares false.
                    double cslope = (lDist1 + lDist2 - lDist3) / (2 * Math.sqrt(lDist1 * lDist2));
                    similar = cslope > degreeSlope;
                }
                // if 3 points are nearly collinear, skip the second
                if(!similar)
                {
                    // keep the previous point as the new line start
                    vp1 = get(i - 1);
                    // The point before the deviation is kept and becomes the new line start.
                    out.add(vp1);
                    vp2 = get(i);
                }
            }
            // keep the last point
            out.add(pt);
            // The stroke is replaced in place, so serializing through toPointString alters the
            // stored strokes.
            clear();
            addAll(out);
        }

        // serialize the stroke using a relative encoding
        public String serialize(boolean simple)
        {
            StringBuffer buf = new StringBuffer();
            Point prev = null;
            for(int i = 0; i < size(); i++)
            {
                Point pt = get(i);

                if(i > 0)
                    buf.append(";");

                // relative to last point
                if(simple && (prev != null))
                {
                    Point diff = new Point(pt.x - prev.x, pt.y - prev.y);
                    buf.append(diff.x);
                    buf.append(",");
                    buf.append(diff.y);
                }
                // absolute
                else
                {
                    buf.append(pt.x);
                    buf.append(",");
                    buf.append(pt.y);
                }
                prev = pt;
            }
            return buf.toString();
        }
    }

    public SignatureView(Context context)
    {
        super(context);
        initPaints();
    }

    public SignatureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initPaints()
    {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setARGB(255, 255, 255, 255);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setARGB(255, 0, 0, 0);
        strokePaint.setStrokeWidth(2);

        strokes = new ArrayList<Stroke>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // set the layer to software in order to draw on canvas
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    // draw bitmap on screen
    @Override
    protected void onDraw(Canvas canvas)
    {
        Bitmap bmp = bitmap;
        if(bmp != null)
            canvas.drawBitmap(bmp, 0, 0, null);
    }

    // called when the view is created or resized. create a larger
    // bitmap to back the drawing when needed.
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        // get current canvas parameter
        int width = 0, height = 0;

        // The bitmap only ever grows. Rotating from 800x480 to 480x800 yields 800x800, and
        // shrinking reuses the current one.
        if(bitmap != null)
            width = bitmap.getWidth();

        if(bitmap != null)
            height = bitmap.getHeight();

        // the current bitmap is already big enough
        if(width >= newWidth && height >= newHeight)
            return;

        // resize at least to desired dimension, big enough to be reused
        if(width < newWidth)
            width = newWidth;

        if(height < newHeight)
            height = newHeight;

        // create a new bitmap in 565 color format, which uses half the memory
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        // link these variables and call redraw
        bitmap = newBitmap;
        drawCanvas = newCanvas;
        // A new bitmap starts blank, so every stroke is repainted into it.
        redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // only forward events if editable
        if(isReadOnly())
            return true;

        // Each touch-down starts a new stroke; moves seen before any touch-down are ignored by the
        // empty check below.
        if(action == MotionEvent.ACTION_DOWN)
            strokes.add(new Stroke());

        if(strokes.size() == 0)
            return true;

        Stroke current = strokes.get(strokes.size() - 1);
        // Samples batched into one move event are replayed in order first, so fast strokes keep
        // all their points.
        int count = event.getHistorySize();

        // record history events
        for(int i = 0; i < count; i++)
        {
            int x = (int) event.getHistoricalX(i);
            int y = (int) event.getHistoricalY(i);
            current.addPointAndDraw(drawCanvas, x, y, strokePaint);
        }

        // record last event
        int x = (int) event.getX();
        int y = (int) event.getY();
        current.addPointAndDraw(drawCanvas, x, y, strokePaint);

        // invalidate the drawable region to force redraw
        invalidate();

        return true;
    }

    private void redraw()
    {
        if(drawCanvas == null)
            return;

        // redraw from beginning
        drawCanvas.drawPaint(backgroundPaint);

        for(Stroke s : strokes)
            s.draw(drawCanvas, strokePaint);

        invalidate();
    }

    // erase all strokes and redraw
    public void clearStrokes()
    {
        // If no bitmap exists yet, only the list is cleared.
        strokes.clear();

        if(drawCanvas == null)
            return;

        drawCanvas.drawPaint(backgroundPaint);
        invalidate();
    }

    // convert a string of coordinates to a Point value
    private static Point parsePoint(String line)
    {
        // Any malformed point becomes (0,0); as a delta, that repeats the previous point.
        String[] xy = line.split(",");

        if(xy.length == 2)
        {
            try
            {
                int x = Integer.parseInt(xy[0]);
                int y = Integer.parseInt(xy[1]);
                return new Point(x, y);
            }
            catch(NumberFormatException ex)
            {
                // an invalid value is replaced by 0
            }
        }

        return new Point(0, 0);
    }

    // add points as strokes
    public void setPoints(String points)
    {
        // Appends to the existing strokes without clearing or redrawing them. This is the inverse
        // of serialize(true): "10,20;3,-2" gives (10,20),(13,18).
        String[] lines = points.split("\n");

        for(int i = 0; i < lines.length; i++)
        {
            String[] coords = lines[i].split(";");
            // Lines with fewer than 2 points are dropped, so a saved one-point stroke is lost on
            // reload.
            if(coords.length < 2)
                continue;
            Stroke stroke = new Stroke();
            Point last = parsePoint(coords[0]);
            stroke.add(last);

            for(int j = 1; j < coords.length; j++)
            {
                Point delta = parsePoint(coords[j]);
                // compute absolute coordinates using the previous point
                delta.x += last.x;
                delta.y += last.y;
                stroke.add(delta);
                last = delta;
            }

            strokes.add(stroke);
        }
    }

    // serialize strokes for recording
    public String toPointString()
    {
        // Strokes are joined with "\n"; with no strokes the result is "".
        StringBuffer buf = new StringBuffer();

        // use relative point encoding (with line stream)
        for(int i = 0; i < strokes.size(); i++)
        {
            Stroke stroke = strokes.get(i);
            stroke.simplify();
            if(i > 0)
                buf.append("\n");
            buf.append(stroke.serialize(true));
        }

        return buf.toString();
    }

    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    public void setReadOnly(boolean mode)
    {
        // Only touch handling reads this flag; existing strokes are not redrawn.
        this.readOnly = mode;
    }
}
