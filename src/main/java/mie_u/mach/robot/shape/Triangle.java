/*
 * Builds one flat triangle in the z = 0 plane facing +z, from a fixed unit table scaled by sc.
 * makeShape copies and scales the vertices and colors, shares the other static tables, wraps
 * everything in buffers and uploads them with initVBO. params keeps sc for remake.
 */
package mie_u.mach.robot.shape;

/** Triangle class
 * Create Triangle shape
 */
public class Triangle extends GLShape {
	/**
	 * Top vertex at (0, 1), then the lower-left and lower-right vertices.
	 */
	private static final float s_vertices [] = new float [] {
		0f, 1f, 0f,
		-0.866f, -0.5f, 0f,
		0.866f, -0.5f, 0f
	};
	private static final float s_normals [] = new float [] {
		0f, 0f, 1f,  0f, 0f, 1f,  0f, 0f, 1f
	};
	private static final float s_hls [] = new float [] { // rgba
		1f, 0f, 0f, 1f,  0f, 0f, 1f, 1f,  0f, 1f, 0f, 1f
	};
	private static final float s_tangent [] = new float [] {
		-1f, 0f, 0f,  -1f, 0f, 0f,  -1f, 0f, 0f
	};
	private static final float s_texvert [] = new float [] {
		0.5f, 0f, 0f, 1f, 1f, 1f
	};
	private static final short s_indices [] = new short [] { // indices
		0, 1, 2
	};

	/** empty constructor for parcelable */
	public Triangle () {
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Triangle";
		init ();
	}
	public Triangle (float sc) { /** @see Triangle.makeShape */
		super ();
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Triangle";
		init ();
		makeShape (sc);
	}

	public void remake () {
		makeShape (params [0]);
	}

	/** Create a Triangle shape
	 * 
	 * @param sc	factor of scale
	 */
	public void makeShape (float sc) {
		params = new float [] {sc};
		numid = s_indices.length;
		numvert = s_vertices.length / 3;

		// These tables are shared with every triangle by reference, so they must not be changed in
		// place.
		normals = s_normals;
		hls = s_hls;
		tangent = s_tangent;
		texvert = s_texvert;
		indices = s_indices;

		vertices = new float [numvert * 3];
		colors = new float [numvert * 4];
		for (int i = 0, n = s_vertices.length; i < n; i++) {
			vertices [i] = s_vertices [i] * sc;
		}
		// A fresh copy lets one shape's colors change without touching s_hls.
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
