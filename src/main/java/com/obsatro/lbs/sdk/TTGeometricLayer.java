package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A geometric layer draws into the canvas at every redraw time. It can be used to implements
 * custom drawing.
 */
public abstract class TTGeometricLayer {

    /**
     * Update event.
     * @param c canvas to draw onto
     * @param screenTopLeft point with the coordinates of the top left corner of the current viewport (CRS)
     * @param transform when used this matrix can be used to update the drawing to the
     * viewport. This matrix scales and translates the layer to the correct resolution / 
     * position in the viewport. Note that the Canvas is translated as well so 0,0 does not 
     * represent the top left corner of the viewport !
     * @param paint the paint object that can be used to update paint properties. It is important
     * that the properties of the paint object is reset before returning from the draw method. 
     */
    public abstract void draw(Canvas c, Point screenTopLeft, Matrix transform, Paint paint);
    
}
