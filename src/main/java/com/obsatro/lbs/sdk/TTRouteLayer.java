/*
 * Holds a route and draws its path onto the map canvas in two passes, with optional instruction
 * markers. setRoute copies the route's path points and, when asked, builds one ROUTE-type marker
 * per instruction, tagged with that instruction and wired to the drawing listener; getMarkers
 * hands these to the package. draw does nothing until a parent is set through setParent and a path
 * exists. It then strokes each consecutive pair of points twice: first in the outline color at the
 * full line width, then in the line color at a narrower width, so the outline shows as a border on
 * both sides.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.route.RouteData;
import com.obsatro.lbs.sdk.route.RouteInstruction;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.ArrayList;

/**
 * Map layer drawing a route path and optional instruction markers.
 */
public final class TTRouteLayer {

	private RouteData route;
	private ArrayList<Coordinates> path;
	private ArrayList<TTMarker> markers;
	/**
	 * The inside stroke is lineWidth minus twice outlineWidth, e.g. 10 and 2 give 6, leaving a
	 * 2-unit outline band on each side.
	 */
	private int lineWidth, lineColor, outlineColor, outlineWidth;
	private TTRouteDrawingListener listener;
	private TTMapView parent;

    /**
     * Reused for every projected point, so drawing allocates no new matrix or array per segment.
     */
    private Matrix drawMatrix = new Matrix();
    private float[] matrixValues = new float[9];
	
	public TTRouteLayer(TTRouteDrawingListener listener){
		this.listener = listener;
	}
	
	public RouteData getRoute() {
		return route;
	}

	protected void setParent(TTMapView parent) {
		this.parent = parent;
	}

	/** compute path and possible markers for the instructions */
	public void setRoute(RouteData route, boolean showInstructionLocations) {
		// A null route leaves the previous route, path and markers untouched.
		if(route == null){
			return;
		}
		this.route = route;

		// copy the path for rendering
		if(route.pathData != null){
			// Built fresh for each route; if pathData is null, the path of an earlier route stays
			// in place.
			path = new ArrayList<Coordinates>();
			for(int i = 0; i < route.pathData.size(); i++){
				path.add(route.pathData.elementAt(i));
			}
		}

		// optional direction markers; the markers of an earlier route go in any case
		markers = new ArrayList<TTMarker>();
		if(showInstructionLocations){
			for(int i = 0; i < route.instructions.size(); i++){
				addInstruction(route.instructions.elementAt(i));
			}
		}
	}
	
	/** route instruction needs to be added as a marker. Access the same TTMarker listener on balloon creation, etc*/
	private void addInstruction(RouteInstruction instruction) {
		Drawable view = null;
		if(listener != null){
			view = listener.routeIconCallback(instruction);
		}
		// The listener may return null, or be absent, so the default icon is used.
		if(view == null){
			view = new DefaultRouteIcon();
		}
		// The 0.5, 0.5 offset centers the icon on the instruction point, and passing the route
		// listener routes taps and balloon creation for every instruction to it.
		TTMarker marker = new TTMarker(view, instruction.point, new SDKUtils.PointDouble(0.5, 0.5), listener);
		marker.setTag(instruction);
		marker.setType(TTMarker.ROUTE);
		markers.add(marker);
	}
	
	public int getOutlineColor() {
		return outlineColor;
	}
	public void setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
	}
	public int getLineColor() {
		return lineColor;
	}
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}
	public int getLineWidth() {
		return lineWidth;
	}
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}
	public int getOutlineWidth() {
		return outlineWidth;
	}
	public void setOutlineWidth(int outlineWidth) {
		this.outlineWidth = outlineWidth;
	}

    protected ArrayList<TTMarker> getMarkers() {
        return markers;
    }

    private void setOutlinePaint(Paint paint) {
		// style it with a border
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		paint.setColor(outlineColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

    private void setInsidePaint(Paint paint) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(lineWidth-(outlineWidth*2));
		paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void drawSegment(Canvas canvas, Matrix fullMatrix, Point offset, Coordinates from, Coordinates to, int zoom, Paint paint){
		// get points in screen coordinates
		Point p1 = parent.computePosition(from.latitude, from.longitude, zoom);
		// The projected point is shifted by the caller's offset before the map transform is
		// applied.
		p1.x -= offset.x;
		p1.y -= offset.y;

        // apply the current map transformation
        drawMatrix.reset();
        // Translating by the point and then concatenating fullMatrix leaves the transformed point
        // as the translation; e.g. point (10, 20) under a scale of 2 yields (20, 40), truncated to
        // int.
        drawMatrix.postTranslate(p1.x, p1.y);
        drawMatrix.postConcat(fullMatrix);
        drawMatrix.getValues(matrixValues);
        p1.x = (int)matrixValues[Matrix.MTRANS_X];
        p1.y = (int)matrixValues[Matrix.MTRANS_Y];
		
		Point p2 = parent.computePosition(to.latitude, to.longitude, zoom);
		p2.x -= offset.x;
		p2.y -= offset.y;

        // apply the current map transformation
        drawMatrix.reset();
        drawMatrix.postTranslate(p2.x, p2.y);
        drawMatrix.postConcat(fullMatrix);
        drawMatrix.getValues(matrixValues);
        p2.x = (int)matrixValues[Matrix.MTRANS_X];
        p2.y = (int)matrixValues[Matrix.MTRANS_Y];
		
		// draw line
		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
	}

    protected void draw(Canvas canvas, Point offset, int zoom, Matrix fullMatrix, Paint paint) {
		// draw path
		if(path == null || parent == null)
			return;
		
		// outline
		setOutlinePaint(paint);
		// A path of n points gives n-1 segments, so a path with zero or one point draws nothing.
		for(int i = 0; i < path.size()-1; i++){
			drawSegment(canvas, fullMatrix, offset, path.get(i), path.get(i+1), zoom, paint);
		}
		
		// inside
		setInsidePaint(paint);
		for(int i = 0; i < path.size()-1; i++){
			drawSegment(canvas, fullMatrix, offset, path.get(i), path.get(i+1), zoom, paint);
		}
	}
}
