/*
 * Builds a set of separate points, one for each three floats of a flat x,y,z array.
 */
package mie_u.mach.robot.shape;

import android.opengl.GLES30;

public class GPoint extends GLShape {
	/**
	 * Makes an empty point shape that makeShape fills later.
	 */
	public GPoint () {
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Point";
		mode = GLES30.GL_POINTS;
		init ();
	}
	public GPoint (float [] pV) {
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Point";
		mode = GLES30.GL_POINTS;
		init ();
		makeShape (pV);
	}
	
	public void makeShape (float [] pV) {
		// Each point is both a vertex and a draw entry, so a length of 7 gives 2 points.
		numid = numvert = pV.length / 3;
		vertexBuffer = makeFloatBuffer (pV);

		initVBO (numid, numvert);
	}
}
