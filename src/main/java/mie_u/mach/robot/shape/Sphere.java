/*
 * Builds a UV sphere centered on the origin, with +y through the poles. The grid has (vN + 1)
 * rings of (hN + 1) points, and triangles are then laid over it. Pole rings and the last column
 * repeat positions so texture coordinates reach their end values. params keeps the arguments so
 * remake can rebuild the same sphere.
 */
package mie_u.mach.robot.shape;

/** Sphere class
 * 
 * Create Sphere shape
 *
 */
public class Sphere extends GLShape {
	public Sphere () { /** empty constructor for parcelable */
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Sphere";
		init ();
	}
	public Sphere (int vN, int hN, float rad, int nTxRow, int nTxCol) { /** @see Sphere.makeShape */
		super ();
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Sphere";
		init ();
		makeShape (vN, hN, rad, nTxRow, nTxCol);
	}

	public void remake () {
		makeShape ((int) params [0], (int) params [1], params [2], (int) params [3], (int) params [4]);
	}

	/**
	 * Creates Sphere shape
	 * @param vN = number of vertical segments (north pole to south pole)
	 * @param hN = number of horizontal segments.
	 * @param rad = radius.
	 * @param nTxRow = number to paste texture in row
	 * @param nTxCol = number to paste texture in column
	 */
	public void makeShape (int vN, int hN, float rad, int nTxRow, int nTxCol) {
		params = new float [] {vN, hN, rad, nTxRow, nTxCol};
		// vN 4 and hN 8 give 45 vertices. Counts must stay within short range for the index casts.
		numvert = (vN + 1) * (hN + 1);

		vertices = new float [numvert * 3];
		normals = new float [numvert * 3];
		colors = new float [numvert * 4];
		hls = new float [numvert * 4];
		tangent = new float [numvert * 3];
		texvert = new float [numvert * 2];

		// Each pole row uses one triangle per segment instead of two, so vN 4 and hN 8 give 192 -
		// 48 = 144 indices. The pole loops need vN of at least 2 to fit.
		numid = vN * hN * 6 - 2 * hN * 3;
		indices = new short [numid];

		float [] rgba = new float [4];
		// vertices, normals, colors, tangents, textures
		for (int i = 0, m = 0, n = 0, nt = 0; i <= vN; i++) {
			// Latitude runs from -pi/2 at i = 0 (y = -rad) to pi/2 at i = vN (y = rad).
			double vv = Math.PI / (vN) * i - Math.PI / 2;
			float cosTh = (float) Math.cos (vv);
			float sinTh = (float) Math.sin (vv);

			for (int j = 0; j <= hN; j++, n += 3, m += 4, nt += 2) {
				double ph = Math.PI * 2 / hN * j;
				float cosPh = (float) Math.cos (ph);
				float sinPh = (float) Math.sin (ph);
				normals [n + 0] = cosTh * cosPh;
				normals [n + 1] = sinTh;
				normals [n + 2] = cosTh * sinPh;

				vertices [n + 0] = normals [n + 0] * rad;
				vertices [n + 1] = normals [n + 1] * rad;
				vertices [n + 2] = normals [n + 2] * rad;

				// This is the derivative of the position with respect to ph.
				tangent [n + 0] = -sinPh; // derivative 
				tangent [n + 1] = 0;
				tangent [n + 2] = cosPh;

				texvert [nt + 0] = (1f - (float) j / hN) * nTxCol; // texture mapping
				texvert [nt + 1] = (1f - (float) i / vN) * nTxRow;

				// Hue steps by 360 / hN per column, for example 45 for hN 8, so each meridian gets
				// one color.
				hsva2rgba (rgba, j * (360f / hN), 1f, 1f, 1f);
				for (int k = 0; k < 4; k++) {
					colors [m + k] = hls [m + k] = rgba [k];
				}
			}
		}

		// indices
		int n = 0;
		// Bottom cap: one triangle from each ring-1 segment to a point of ring 0.
		for (int i = 0, m = 0; i < hN; i++, n += 3, m++) {
				indices [n + 0] = (short) (m + hN + 1);
				indices [n + 1] = (short) (m + hN + 2);
				indices [n + 2] = (short) (m + 1);
		}
		for (int i = 1; i < vN - 1; i++) {
			for (int j = 0; j < hN; j++) {
				int m = (hN + 1) * i + j;
				indices [n + 0] = (short) m;
				indices [n + 1] = (short) (m + hN + 1);
				indices [n + 2] = (short) (m + 1);

				indices [n + 3] = (short) (m + hN + 1);
				indices [n + 4] = (short) (m + hN + 2);
				indices [n + 5] = (short) (m + 1);

				n += 6;
			}
		}
		// Top cap: row vN - 1 is joined to the pole row above it.
		for (int i = 0, m = (hN + 1) * (vN - 1); i < hN; i++, n += 3, m++) {
				indices [n + 0] = (short) m;
				indices [n + 1] = (short) (m + hN + 1);
				indices [n + 2] = (short) (m + 1);
		}

		vertexBuffer = makeFloatBuffer (vertices);
		normalBuffer = makeFloatBuffer (normals);
		colorBuffer = makeFloatBuffer (colors);
		tangentBuffer = makeFloatBuffer (tangent);
		textureBuffer = makeFloatBuffer (texvert);
		indexBuffer = makeShortBuffer (indices);

		initVBO (numid, numvert);
	}
}
