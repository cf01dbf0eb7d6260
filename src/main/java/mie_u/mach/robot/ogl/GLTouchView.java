/*
 * Shows the GLES 2.0 scene and turns touch and trackball input into view rotations and
 * translations on its GLRenderer. Touch events go to the GestureDetector first; a double tap
 * resets the view. Otherwise a one-finger drag rotates, while a drag after a second finger goes
 * down or after a long press moves the scene until the last finger lifts.
 */
package mie_u.mach.robot.ogl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GLTouchView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	private static final String TAG="GLTouchView";
	/**
	 * 320 pixels of drag give 180 rotation units, 0.5625 per pixel.
	 */
	private final float TOUCH_ROT_SCALE_FACTOR=180.0f/320;
	/**
	 * 16 pixels of drag give 0.1 translation units, 0.00625 per pixel.
	 */
	private final float TOUCH_MOVE_SCALE_FACTOR=0.1f/16;
	private final float TRACKBALL_SCALE_FACTOR = 36.0f;
	public GLRenderer renderer;
	private float preX,preY;
	private boolean isMove=false;
	private GestureDetector gesDetect;
	
    public GLTouchView(Context context) {
        super(context);
        init(context);
    }

    public GLTouchView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    public void init(Context context){
		// Must come before setRenderer, since GLSurfaceView fixes the context version when the
		// renderer is set.
		setEGLContextClientVersion(2);
		renderer=new GLRenderer(context);
		setRenderer(renderer);
		gesDetect = new GestureDetector(context, this);
    }
    
	@Override
	public boolean onTrackballEvent(MotionEvent e){
		// For trackball events these are relative motions, so they are scaled directly instead of
		// differenced.
		float x = e.getX();
		float y = e.getY();

		renderer.rotateAfter(y * TRACKBALL_SCALE_FACTOR, x * TRACKBALL_SCALE_FACTOR, 0);
		requestRender();
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent e){
		// Events the detector consumes, such as a double tap, stop here and leave preX/preY as
		// they are.
		if(gesDetect.onTouchEvent(e)) return true;
	    
		int action = e.getAction();
		float x = e.getX();
		float y = e.getY();
	
		float dx,dy;
		
	    switch(action & MotionEvent.ACTION_MASK){
	    // Falls through on purpose, so the event that adds a finger both switches to translate
	    // mode and applies its delta.
	    case MotionEvent.ACTION_POINTER_DOWN:
			isMove=true;
	    case MotionEvent.ACTION_MOVE:
			dx = x - preX;
			dy = y - preY;
			// dy is negated because screen y grows downward. For rotation, vertical drag feeds the
			// first axis and horizontal drag the second.
			if(isMove) renderer.translateAfter(dx * TOUCH_MOVE_SCALE_FACTOR, -dy * TOUCH_MOVE_SCALE_FACTOR, 0);
	        else renderer.rotateAfter(dy * TOUCH_ROT_SCALE_FACTOR, dx * TOUCH_ROT_SCALE_FACTOR, 0);
			requestRender();
	    	break;
	    case MotionEvent.ACTION_POINTER_UP:
			// When the finger at index 0 is lifted, the next one takes its index, so the next
			// delta is measured from that finger.
			if(e.getActionIndex()==0){ x=e.getX(1); y=e.getY(1); }
	    	break;
	    case MotionEvent.ACTION_UP:
			isMove=false;
	    	break;
	    }
	    // Updated for every event, including ACTION_DOWN which no case handles, so the first move
	    // is measured from the touch-down point.
	    preX = x;
	    preY = y;
	
	    return true;
	}
	public void init(boolean isDefault){ renderer.init(isDefault); requestRender(); }
	public void saveInstanceState(Bundle outState){ renderer.saveInstanceState(outState); }
	public void restoreInstanceState(Bundle savedInstanceState){ renderer.restoreInstanceState(savedInstanceState); }
	
	@Override
	public boolean onDown(MotionEvent e) { return false; }
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
	/**
	 * A long press switches the current one-finger drag to translation until ACTION_UP.
	 */
	@Override
	public void onLongPress(MotionEvent e) { isMove=true; }
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }
	@Override
	public boolean onDoubleTap(MotionEvent e) { init(false); return true; }
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) { return false; }
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
}
