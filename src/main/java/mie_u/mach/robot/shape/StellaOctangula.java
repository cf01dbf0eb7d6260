/*
 * Builds a fixed solid of 8 flat triangles from the static vertex table, scaled by one factor.
 * Each triangle has its own three vertices and three equal normals, so faces shade flat and the
 * index list is simply 0 to 23 in order. Only the vertices are rescaled; normals and indices are
 * shared static arrays. The shape is drawn in a single shape color.
 */
package mie_u.mach.robot.shape;

/** StellaOctangula class
 * 
 * Create StellaOctangula shape
 *
 */
public class StellaOctangula extends GLShape {
	/**
	 * Holds 72 floats: 24 vertices in groups of three, one group per triangle.
	 */
	private static final float s_vertices [] = new float [] {
		-.816497f, -.333333f, -.471405f, 0.000000f, -.333333f,  .942809f,
		 0.000000f,  1.000000f,  0.000000f,  .816497f, -.333333f, -.471405f,

		-.816497f, -.333333f, -.471405f, 0f, 1f, 0f, 0f, -.333333f,  .942809f,
		 .816497f, -.333333f, -.471405f, 0f, 1f, 0f,
		-.816497f, -.333333f, -.471405f,  .816497f, -.333333f, -.471405f,
		 0.000000f, -.333333f,  .942809f,
		 -.816497f,  .333333f,  .471405f, 0.000000f,  .333333f, -.942809f, 0f, -1f, 0f,
		  .816497f,  .333333f,  .471405f,
		 -.816497f,  .333333f,  .471405f, 0f, -1f, 0f, 0.000000f,  .333333f, -.942809f,
		 .816497f,  .333333f,  .471405f, 0f, -1f, 0f,
		 -.816497f,  .333333f,  .471405f,  .816497f,  .333333f,  .471405f, 0.000000f,  .333333f, -.942809f,
	};
	/**
	 * One normal per vertex, with the same value repeated for the three vertices of a face.
	 */
	private static final float s_normals [] = new float [] {
		-.816497f,  .333333f,  .471405f, -.816497f,  .333333f,  .471405f, -.816497f,  .333333f,  .471405f,
		  0.000000f,  .333333f, -.942809f, 0.000000f,  .333333f, -.942809f, 0.000000f,  .333333f, -.942809f,
		.816497f,  .333333f,  .471405f, .816497f,  .333333f,  .471405f, .816497f,  .333333f,  .471405f,
		0f, -1f, 0f, 0f, -1f, 0f, 0f, -1f, 0f,

		 -.816497f, -.333333f, -.471405f, -.816497f, -.333333f, -.471405f, 
		-.816497f, -.333333f, -.471405f, 0.000000f, -.333333f,  .942809f, 0.000000f, -.333333f,  .942809f,
		0.000000f, -.333333f,  .942809f, .816497f, -.333333f, -.471405f, .816497f, -.333333f, -.471405f,
		.816497f, -.333333f, -.471405f, 0f,  1f,  0f, 0f,  1f,  0f, 0f,  1f,  0f
	};

	private static final short s_indices [] = new short [] {
		0, 1, 2,
		3, 4, 5,
		6, 7, 8,
		9, 10, 11,
		12, 13, 14,
		15, 16, 17,
		18, 19, 20,
		21, 22, 23
	};

	public StellaOctangula () { /** empty constructor for parcelable */
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Stella octangula";
		init ();
	}

	public StellaOctangula (float scale) {
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "Stella octangula";
		init ();
		makeShape (scale);
	}

	public void remake () {
		makeShape (params [0]);
	}


	/** Create a Stella Octangula shape
	 * 
	 * @param scale	factor of scale
	 */
	public void makeShape (float scale) {
		// params keeps the scale so remake can rebuild the shape.
		params = new float [] {scale};
		numid = s_indices.length;
		numvert = s_vertices.length / 3;

		normals = s_normals;
		indices = s_indices;

		// A new array each call keeps scaling from changing the shared table; scale 2 doubles
		// every coordinate.
		vertices = new float [numvert * 3];
		for (int i = 0; i < numvert * 3; i++) {
			vertices [i] = s_vertices [i] * scale;
		}

		vertexBuffer = makeFloatBuffer (vertices);
		normalBuffer = makeFloatBuffer (normals);
		indexBuffer = makeShortBuffer (indices);

		initVBO (numid, numvert);
	}
}
