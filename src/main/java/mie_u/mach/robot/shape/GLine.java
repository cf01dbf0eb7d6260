/*
 * Builds a line strip that joins the points of a flat x,y,z array in order.
 */
package mie_u.mach.robot.shape;

import android.opengl.GLES30;

/** Line class
 * 
 * Line shape
 *
 */
public class GLine extends GLShape {
	public GLine () {
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Line";
		mode = GLES30.GL_LINE_STRIP;
		init ();
	}
	public GLine (float [] pV) {
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Line";
		mode = GLES30.GL_LINE_STRIP;
		init ();
		makeShape (pV);
	}
	
	public void makeShape (float [] pV) {
		// Integer division drops any trailing floats that do not form a full point.
		numid = numvert = pV.length / 3;
		vertexBuffer = makeFloatBuffer (pV);

		initVBO (numid, numvert);
	}
}
