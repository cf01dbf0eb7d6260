/*
 * Builds a flat rectangle in the z = 0 plane from two corners, as two triangles facing +z.
 * makeShape fills the geometry arrays, wraps them in buffers and uploads them with initVBO. params
 * keeps the corners so that remake can rebuild the same shape.
 */
package mie_u.mach.robot.shape;

/** Rectangle class
 * 
 * Create regular Rectangle shape
 *
 */

public class Rectangle extends GLShape {
	private static final float s_normals [] = new float [] {
		0f, 0f, 1f,  0f, 0f, 1f,  0f, 0f, 1f,  0f, 0f, 1f
	};
	private static final float s_hls [] = new float [] { // rgba
		1f, 0f, 0f, 1f,  1f, 1f, 0f, 1f,  0f, 1f, 0f, 1f,  0f, 1f, 1f, 1f
	};
	private static final float s_tangent [] = new float [] {
		-1f, 0f, 0f,  -1f, 0f, 0f,  -1f, 0f, 0f,  -1f, 0f, 0f
	};
	private static final float s_texvert [] = new float [] {
		0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f
	};
	/**
	 * Uses the corner order below: 0,1,2 is the lower-left half and 1,3,2 the upper-right half.
	 */
	private static final short s_indices [] = new short [] { // indices
		0, 1, 2, 1, 3, 2
	};

	public Rectangle () { /** empty constructor for parcelable */
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Rectangle";
		init ();
	}
	public Rectangle (float len) {
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Rectangle";
		init ();
		makeShape (-len / 2, -len / 2, len / 2, len / 2);
	}

	public Rectangle (float xL, float yL, float xU, float yU) {
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Rectangle";
		init ();
		makeShape (xL, yL, xU, yU);
	}

	public void remake () {
		makeShape (params [0], params [1], params [2], params [3]);
	}

	public void makeShape (float xL, float yL, float xU, float yU) {
		params = new float [] {xL, yL, xU, yU};
		// Corners go lower-left, lower-right, upper-left, upper-right.
		vertices = new float [] {
				xL, yL, 0,  xU, yL, 0,  xL, yU, 0,  xU, yU, 0
		};

		numid = s_indices.length;
		numvert = 4;

		// These static tables are shared by reference among all rectangles, so they must not be
		// changed in place.
		normals = s_normals;
		hls = s_hls;
		tangent = s_tangent;
		texvert = s_texvert;
		indices = s_indices;

		// A fresh copy lets one shape's colors change without touching the static table.
		colors = new float [numvert * 4];
		System.arraycopy (hls, 0, colors, 0, hls.length);

		vertexBuffer = makeFloatBuffer (vertices);
		normalBuffer = makeFloatBuffer (normals);
		colorBuffer = makeFloatBuffer (colors);
		tangentBuffer = makeFloatBuffer (tangent);
		textureBuffer = makeFloatBuffer (texvert);

		indexBuffer = makeShortBuffer (indices);

		initVBO (numid, numvert);
	}
}
