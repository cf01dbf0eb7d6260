/*
 * Builds a torus around the y axis as a grid of (cn + 1) section rings by (sn + 1) points around
 * the axis, with two triangles per grid cell. The last ring and column repeat the first so texture
 * coordinates reach their end values at the seam. params keeps all arguments. setOption changes
 * the two radii from a Bundle and calls remake, which rebuilds every array from params.
 */
package mie_u.mach.robot.shape;

import android.os.Bundle;

import java.util.ArrayList;

/** Torus class
 * 
 * Create Torus shape
 * 
 */
public class Torus extends GLShape {
	public Torus () { /** empty constructor for parcelable */
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Torus";
		init ();
	}
	public Torus (int cn, int sn, float rad_i, float rad_o, int nTxRow, int nTxCol) {
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Torus";
		init ();
		makeShape (cn, sn, rad_i, rad_o, nTxRow, nTxCol);
	}

	public void remake () {
		makeShape ((int) params [0], (int) params [1], params [2], params [3], (int) params [4], (int) params [5]);
	}

	/**
	 * Creates Torus shape
	 * @param cn	number of sectional segments
	 * @param sn	number of circumferential segments
	 * @param rad_i radius of sectional circle
	 * @param rad_o radius of circumferential circle
	 * @param nTxRow number to paste texture in row
	 * @param nTxCol number to paste texture in column
	 */

	public void makeShape (int cn, int sn, float rad_i, float rad_o, int nTxRow, int nTxCol) {
		params = new float [] {cn, sn, rad_i, rad_o, nTxRow, nTxCol};
		// cn 4 and sn 8 give 45 vertices and 4 * 8 * 6 = 192 indices.
		numvert = (cn + 1) * (sn + 1);

		vertices = new float [numvert * 3];
		normals = new float [numvert * 3];
		colors = new float [numvert * 4];
		hls = new float [numvert * 4];
		tangent = new float [numvert * 3];
		texvert = new float [numvert * 2];

		numid = cn * sn * 6;
		indices = new short [numid];

		float [] rgba = new float [4];
		// vertices, normals, colors, tangents, textures
		for (int i = 0, m = 0, n = 0, nt = 0; i <= cn; i++) {
			// Adding pi starts each section at its inner edge: with rad_o 1 and rad_i 0.25, i = 0
			// and j = 0 give x = 0.75.
			double vv = Math.PI * 2 / (cn) * i + Math.PI;
			float cosTh = (float) Math.cos (vv);
			float sinTh = (float) Math.sin (vv);

			for (int j = 0; j <= sn; j++, n += 3, m += 4, nt += 2) {
				double ph = Math.PI * 2 / sn * j;
				float cosPh = (float) Math.cos (ph);
				float sinPh = (float) Math.sin (ph);

				// Places a section circle of radius rad_i, centered at distance rad_o from the y
				// axis in the x-z plane.
				vertices [n + 0] = cosPh * (rad_i * cosTh + rad_o);
				vertices [n + 1] = rad_i * sinTh;
				vertices [n + 2] = sinPh * (rad_i * cosTh + rad_o);

				normals [n + 0] = cosTh * cosPh;
				normals [n + 1] = sinTh;
				normals [n + 2] = cosTh * sinPh;

				tangent [n + 0] = -sinPh;
				tangent [n + 1] = 0;
				tangent [n + 2] = cosPh;

				texvert [nt + 0] = (1f - (float) j / sn) * nTxCol;
				texvert [nt + 1] = (1f - (float) i / cn) * nTxRow;

				hsva2rgba (rgba, j * (360f / sn), 1f, 1f, 1f);
				for (int k = 0; k < 4; k++) {
					colors [m + k] = hls [m + k] = rgba [k];
				}
			}
		}

		// indices
		for (int i = 0, n = 0; i < cn; i++) {
			for (int j = 0; j < sn; j++) {
				// Cell (i, j) joins points m and m + 1 of ring i with the matching points m + sn +
				// 1 and m + sn + 2 of ring i + 1.
				int m = (sn + 1) * i + j;
				indices [n + 0] = (short) m;
				indices [n + 1] = (short) (m + sn + 1);
				indices [n + 2] = (short) (m + 1);

				indices [n + 3] = (short) (m + sn + 1);
				indices [n + 4] = (short) (m + sn + 2);
				indices [n + 5] = (short) (m + 1);

				n += 6;
			}
		}

		vertexBuffer = makeFloatBuffer (vertices);
		normalBuffer = makeFloatBuffer (normals);
		colorBuffer = makeFloatBuffer (colors);
		tangentBuffer = makeFloatBuffer (tangent);
		textureBuffer = makeFloatBuffer (texvert);
		indexBuffer = makeShortBuffer (indices);

		initVBO (numid, numvert);
	}

	/**
	 * Labels and values alternate. setOption reads the same labels as Bundle keys, so both must
	 * change together.
	 */
	public ArrayList <Object> getOption () { // tell option list
		ArrayList <Object> objList = new ArrayList <Object> ();
		objList.add ("Torus rad_i");
		objList.add (Float.valueOf (params [2]));
		objList.add ("Torus rad_o");
		objList.add (Float.valueOf (params [3]));
		return objList;
	}

	public void setOption (Bundle bundle) { // set options from bundle
		if (bundle != null) {
			// A missing key reads as 0.
			params [2] = bundle.getFloat ("Torus rad_i");
			params [3] = bundle.getFloat ("Torus rad_o");
			remake ();
		}
	}
}
