/*
 * Holds one drawable mesh for OpenGL ES 2.0, together with its model transform, colouring settings
 * and textures, and draws it through a GLShader. Geometry arrays are packed into direct buffers by
 * the make*Buffer helpers, may be copied into GL buffer objects by initVBO, and draw then combines
 * scale, viewMat and the caller's matrices into shader uniforms before taking either the
 * buffer-object path or the client-array path. Per-vertex colours can be rebuilt from the hls
 * table or from position, normal or tangent vectors by makeVertColor, which also re-uploads them.
 * GL texture and buffer names live in fields until delete releases them, and every method that
 * touches GL needs the context current on the calling thread. Parceling keeps the transform,
 * colour settings, id, name and params, but no geometry or GL objects.
 */
package mie_u.mach.robot.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import mie_u.mach.robot.ogl.GLShader;

//======================================================================
//	class GLShape
//======================================================================

public class GLShape  implements Parcelable {

	public String name;

	/**
	 * When false, draw issues no GL calls at all, including its state reset.
	 */
	public boolean isVisible = true;
	public boolean isEnabled = true;
	/**
	 * Uniform factor that draw applies to model coordinates before viewMat; the scale(x,y,z)
	 * method instead changes viewMat itself.
	 */
	public float scale = 1.0f;
	/**
	 * Column-major 4x4 model matrix built up by the translate, rotate and scale methods; elements
	 * 12 to 14 hold the translation.
	 */
	public float[] viewMat = new float[16];

	/**
	 * Only GLSHAPE_COLOR_TEXTURE and GLSHAPE_COLOR_VERTEX change how draw colours the shape; every
	 * other value, GLSHAPE_COLOR_FACE included, draws in colorShape.
	 */
	public int colorMode = GLSHAPE_COLOR_SHAPE;
	/**
	 * One of the GLSHAPE_COLOR_VERTEX_* sources; makeVertColor stores its argument here.
	 */
	public int gradMode = GLSHAPE_COLOR_VERTEX_HLS;
	/**
	 * When set, the next checkVertColorChange rebuilds the vertex colours from gradMode and then
	 * clears it.
	 */
	public boolean doGradChange = false;
	public float[] colorShape = { 1.0f, 1.0f, 1.0f, 1.0f };
	public boolean isTransparent = false;
	public boolean isBumpmap = false;

	public float[] params = null;
	/**
	 * Primitive type passed to glDrawElements or glDrawArrays.
	 */
	public int mode = GLES20.GL_TRIANGLES;
	/**
	 * Set by initVBO; draw takes the buffer-object path only when this and isUseVBO are both true.
	 */
	public boolean isEnableVBO = false;
	public boolean isUseVBO = true;
	/**
	 * GL texture name this shape generated and owns; when non-zero it wins over texID, which names
	 * a texture owned elsewhere.
	 */
	public int textures = 0;
	public int texID = 0;
	/**
	 * Same ownership rule as textures: bumpmap is generated here and wins over the external
	 * bumpID.
	 */
	public int bumpmap = 0;
	public int bumpID = 0;
	/**
	 * Index and vertex counts that draw passes to the GL draw call.
	 */
	public int numid = 0;
	public int numvert = 0;

	/**
	 * Per-vertex layouts, as read by initVBO and makergba: 3 floats for vertices, normals and
	 * tangent, 4 for colors and hls.
	 */
	protected float[] vertices = null;
	protected float[] normals = null;
	protected float[] colors = null;
	protected float[] hls = null;
	protected float[] tangent = null;
	protected float[] texvert = null;
	protected short[] indices = null;

	/**
	 * Direct buffers handed to GL; draw reads them from position 0 on the array path, and initVBO
	 * copies them into buffer objects.
	 */
	protected FloatBuffer vertexBuffer = null;
	protected FloatBuffer normalBuffer = null;
	protected FloatBuffer colorBuffer = null;
	protected FloatBuffer tangentBuffer = null;
	protected FloatBuffer textureBuffer = null;
	protected ShortBuffer indexBuffer = null;

	/**
	 * GL buffer-object names, where 0 means none has been generated yet.
	 */
	protected int vtxID = 0;
	protected int nrmID = 0;
	protected int colID = 0;
	protected int tgtID = 0;
	protected int uvID = 0;
	protected int idxID = 0;
	public int id = 0;

	/**
	 * Colour modes stored in colorMode.
	 */
	public static final int GLSHAPE_COLOR_SHAPE = 0;
	public static final int GLSHAPE_COLOR_VERTEX = 1;
	public static final int GLSHAPE_COLOR_FACE = 2;
	public static final int GLSHAPE_COLOR_TEXTURE = 4;

	/**
	 * Sources for generated vertex colours; GLSHAPE_COLOR_VERTEX_MAX is one past the last mode.
	 */
	public static final int GLSHAPE_COLOR_VERTEX_HLS = 0;
	public static final int GLSHAPE_COLOR_VERTEX_VERT = 1;
	public static final int GLSHAPE_COLOR_VERTEX_NORM = 2;
	public static final int GLSHAPE_COLOR_VERTEX_TAN = 3;
	public static final int GLSHAPE_COLOR_VERTEX_MAX = 4;

	public static final int BUMPTEXTURE_UNIT = GLShader.BUMPTEXTURE_UNIT;

	/**
	 * Starts with id 0, scale 1 and an identity viewMat.
	 */
	public GLShape() {
		this.id = 0;
		init();
	}
	/**
	 * Skips init, because viewMat and scale are filled from the parcel.
	 */
	private GLShape(Parcel in) {
		readFromParcel(in);
	}

	public void init() {
		scale = 1.0f;
		Matrix.setIdentityM(viewMat, 0);
	}

	public void remake() {
	}

    /**
     * Frees only GL objects this shape generated; textures given by ID are left alone.
     */
    public void delete() {
    	deleteTexture();
    	deleteVBO();
    }

    /**
     * Deletes the owned texture and bump map if they exist and zeroes both names, so a second call
     * does nothing; texID and bumpID are not deleted.
     */
    public void deleteTexture() {
    	if (textures != 0) {
    		int[] dtmp = {textures};
    		GLES20.glDeleteTextures(1, dtmp, 0);
    	}
    	textures = 0;
    	if (bumpmap != 0) {
    		int[] dtmp = {bumpmap};
    		GLES20.glDeleteTextures(1, dtmp, 0);
    	}
    	bumpmap = 0;
    }

	/**
	 * inScaled false keeps the bitmap at the resource's stored pixel size instead of scaling it
	 * for screen density.
	 */
	public void setTextureBmpres(Context context, int resourceId, int minflt, int maxflt, int wrap) {
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, bo);
	    setTextureBitmap(bitmap, minflt, maxflt, wrap);
		// Safe to recycle here because GLUtils.texImage2D has already copied the pixels into GL.
		bitmap.recycle();
	}

	/**
	 * Uploads the bitmap into the owned texture on unit 0 with the given filters and the same wrap
	 * mode on S and T.
	 */
	public void setTextureBitmap(Bitmap bitmap, int minflt, int maxflt, int wrap) {
		int[] tmp = new int[1];
	    // Reuses an existing name, so calling again replaces the image rather than leaking a
	    // texture.
	    if (textures == 0) {
			GLES20.glGenTextures(1, tmp, 0);
			textures = tmp[0];
	    }
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minflt);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, maxflt);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// Unbinds so later texture calls on unit 0 cannot change this texture by accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	public void setTextureID(int id) {
		texID = id;
	}

	public void setBumpmapBmpres(Context context, int resourceId, int minflt, int maxflt, int wrap) {
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, bo);
	    setBumpmapBitmap(bitmap, minflt, maxflt, wrap);
		bitmap.recycle();
	}

	public void setBumpmapBitmap(Bitmap bitmap, int minflt, int maxflt, int wrap) {
	    // The bump unit is made active before binding, so the upload happens on that unit; unit 0
	    // is made active again at the end, matching what the rest of the code expects.
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0+BUMPTEXTURE_UNIT);
		int[] tmp = new int[1];
	    if (bumpmap == 0) {
			GLES20.glGenTextures(1, tmp, 0);
			bumpmap = tmp[0];
	    }
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bumpmap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minflt);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, maxflt);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	public void setBumpmapID(int id) {
		bumpID = id;
	}

	public void setShapeColor4f(float r, float g, float b, float a) {
		colorShape[0] = r;
		colorShape[1] = g;
		colorShape[2] = b;
		colorShape[3] = a;
	}

	/**
	 * Reads four floats starting at offset n, so p must hold at least n+4 elements.
	 */
	public void setShapeColor4fv(float[] p, int n) {
		colorShape[0] = p[n];
		colorShape[1] = p[n+1];
		colorShape[2] = p[n+2];
		colorShape[3] = p[n+3];
	}

	/**
	 * Creates a buffer object for each client buffer that exists, reusing names already generated,
	 * and uploads its contents. The arguments shadow the fields of the same name, so sizes come
	 * from the caller, while draw uses the fields. vertexBuffer must already be filled.
	 */
	public void initVBO(int numid, int numvert) {
		int[] gtmp = new int[1];
		if (vtxID == 0) {
			GLES20.glGenBuffers(1, gtmp, 0);
			vtxID = gtmp[0];
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vtxID);
		// Byte sizes are elements times components times bytes per element: 100 vertices of 3
		// floats give 100*3*4 = 1200 bytes.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*3*4, vertexBuffer,
				GLES20.GL_STATIC_DRAW);
		if(normalBuffer != null) {
			if (nrmID == 0) {
				GLES20.glGenBuffers(1, gtmp, 0);
				nrmID = gtmp[0];
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, nrmID);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*3*4, normalBuffer,
					GLES20.GL_STATIC_DRAW);
		}
		if(colorBuffer != null) {
			if (colID == 0) {
				GLES20.glGenBuffers(1, gtmp, 0);
				colID = gtmp[0];
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colID);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*4*4, colorBuffer,
					GLES20.GL_STATIC_DRAW);
		}
		if(tangentBuffer != null) {
			if (tgtID == 0) {
				GLES20.glGenBuffers(1, gtmp, 0);
				tgtID = gtmp[0];
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tgtID);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*3*4, tangentBuffer,
					GLES20.GL_STATIC_DRAW);
		}
		if(textureBuffer != null) {
			if (uvID == 0) {
				GLES20.glGenBuffers(1, gtmp, 0);
				uvID = gtmp[0];
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvID);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*2*4, textureBuffer,
					GLES20.GL_STATIC_DRAW);
		}
		if (indexBuffer != null) {
			if (idxID == 0) {
				GLES20.glGenBuffers(1, gtmp, 0);
				idxID = gtmp[0];
			}
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, idxID);
			// Indices are shorts, so 2 bytes each.
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numid*2, indexBuffer,
					GLES20.GL_STATIC_DRAW);
		}
		// Unbinding leaves no buffer bound, so later client-array draws are not read as buffer
		// offsets.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		isEnableVBO = true;
	}

	/**
	 * Deletes every buffer object that exists and zeroes all six names; initVBO can then
	 * regenerate them.
	 */
	public void deleteVBO() {
		int[] dtmp = new int[1];
		if (vtxID != 0) {
			dtmp[0] = vtxID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		if (nrmID != 0) {
			dtmp[0] = nrmID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		if (colID != 0) {
			dtmp[0] = colID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		if (tgtID != 0) {
			dtmp[0] = tgtID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		if (uvID != 0) {
			dtmp[0] = uvID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		if (idxID != 0) {
			dtmp[0] = idxID;
			GLES20.glDeleteBuffers(1, dtmp, 0);
		}
		idxID = 0;
		uvID = 0;
		tgtID = 0;
		colID = 0;
		nrmID = 0;
		vtxID = 0;
	}

	/**
	 * Uploads the model-view, projection-times-model-view and normal matrices, draws through one
	 * of the two paths, then returns texture, alpha and attribute state to a neutral form for the
	 * next shape.
	 */
	public void draw(GLShader shader, float[] projMatrix, float[] mvMatrix, boolean isColor, boolean isUseTan) {
		if (isVisible) {
			// Two 4x4 slots at offsets 0 and 16, used in turn so that no multiplyMM call writes
			// into one of its own inputs.
			float[] tmp = new float[32];
			Matrix.setIdentityM(tmp, 0);
			Matrix.scaleM(tmp, 0, scale, scale, scale);
			// Slot 16 gets viewMat*S and slot 0 gets mvMatrix*viewMat*S, so scale acts first and
			// the caller's matrix acts last.
			Matrix.multiplyMM(tmp, 16, viewMat, 0, tmp, 0);
			Matrix.multiplyMM(tmp, 0, mvMatrix, 0, tmp, 16);
			GLES20.glUniformMatrix4fv(shader.uMVMatrixLoc, 1, false, tmp, 0);
			// Slot 16 becomes projMatrix times the model-view still held in slot 0.
			Matrix.multiplyMM(tmp, 16, projMatrix, 0, tmp, 0);
			GLES20.glUniformMatrix4fv(shader.uMVPMatrixLoc, 1, false, tmp, 16);
			// The inverse-transpose of the model-view becomes the normal matrix in slot 0, which
			// keeps normals at right angles to surfaces under non-uniform scaling.
			Matrix.invertM(tmp, 16, tmp, 0);
			Matrix.transposeM(tmp, 0, tmp, 16);
			GLES20.glUniformMatrix4fv(shader.uNormalMatrixLoc, 1, false, tmp, 0);

			// Counter-clockwise winding is treated as front-facing.
			GLES20.glFrontFace(GLES20.GL_CCW);
			if (isEnableVBO && isUseVBO) {
				drawWithVBO(shader, isColor, isUseTan);
			} else {
				drawWithArray(shader, isColor, isUseTan);
			}
			// Resets shared state so the next shape starts with no attributes enabled, unit 0
			// active, no texture bound on either unit, alpha test always passing and colour
			// material off.
			shader.disableAllVertexAttribArray();
			if (shader.isEnableBumpMap()) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0+BUMPTEXTURE_UNIT);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			if (colorMode == GLSHAPE_COLOR_TEXTURE) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			shader.glDisable(GLES20.GL_TEXTURE_2D);
			shader.glAlphaFunc(GLES20.GL_ALWAYS, 0.0f);
			shader.glDisable(GLES10.GL_COLOR_MATERIAL);
		}
	}

	/**
	 * Draws from the client-side direct buffers.
	 */
	private void drawWithArray(GLShader shader, boolean isColor, boolean isUseTan) {
		// The owned texture wins over the external one: with texID 5 and textures 0 the shape uses
		// 5, but once setTextureBitmap has generated textures 7, it uses 7.
		int texid = texID;
		if (textures > 0) texid = textures;
		int bmpid = bumpID;
		if (bumpmap > 0) bmpid = bumpmap;

		GLES20.glVertexAttribPointer(shader.aVertexLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(shader.aVertexLoc);
		// Attributes are skipped when the shader reports a negative location, which means it does
		// not have them.
		if(normalBuffer != null && shader.aNormalLoc >= 0) {
			GLES20.glVertexAttribPointer(shader.aNormalLoc, 3, GLES20.GL_FLOAT, false, 0, normalBuffer);
			GLES20.glEnableVertexAttribArray(shader.aNormalLoc);
		}
		if (isColor) {
			// The tangent branch runs only when tangents are asked for, exist, and the shader
			// takes them.
			if (isUseTan && tangentBuffer != null && shader.aTangentLoc >= 0) {
				// Texture coordinates are bound here only when the texture-colour block below will
				// not bind them, so they are never set up twice.
				if ((colorMode != GLSHAPE_COLOR_TEXTURE || texid == 0)
					&& textureBuffer != null && shader.aTexCoordLoc >= 0)
				{
					GLES20.glVertexAttribPointer(shader.aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
					GLES20.glEnableVertexAttribArray(shader.aTexCoordLoc);
				}
				// Binds the bump map on its own unit, then makes unit 0 active again for the
				// colour texture.
				if (shader.isEnableBumpMap() && bmpid > 0) {
			    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0+BUMPTEXTURE_UNIT);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bmpid);
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				}
				GLES20.glVertexAttribPointer(shader.aTangentLoc, 3, GLES20.GL_FLOAT, false, 0, tangentBuffer);
				GLES20.glEnableVertexAttribArray(shader.aTangentLoc);
			}
			// Texture colouring needs both the mode and a usable texture name; with no texture the
			// shape falls back to the colour-material path.
			if (colorMode == GLSHAPE_COLOR_TEXTURE && texid != 0) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				// Asks the shader to keep fragments whose alpha is above 0.5; draw resets this to
				// GL_ALWAYS afterwards.
				shader.glAlphaFunc(GLES20.GL_GREATER, 0.5f);
				shader.glEnable(GLES20.GL_TEXTURE_2D);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texid);
		    	shader.glColor4fv(colorShape, 0);
				if (textureBuffer != null && shader.aTexCoordLoc >= 0) {
					GLES20.glVertexAttribPointer(shader.aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
					GLES20.glEnableVertexAttribArray(shader.aTexCoordLoc);
				}
			} else {
				// Per-vertex colours are used only in GLSHAPE_COLOR_VERTEX mode with a colour
				// buffer and a shader colour attribute; otherwise the whole shape takes
				// colorShape.
				shader.glEnable(GLES10.GL_COLOR_MATERIAL);
				if (colorMode == GLSHAPE_COLOR_VERTEX && colorBuffer != null && shader.aColorLoc >= 0) {
					GLES20.glVertexAttribPointer(shader.aColorLoc, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
					GLES20.glEnableVertexAttribArray(shader.aColorLoc);
				} else {
			    	shader.glColor4fv(colorShape, 0);
				}
			}
		}
		// Uses the index list when there is one; otherwise numvert vertices are drawn in order.
		if (indexBuffer != null) {
			GLES20.glDrawElements(mode, numid, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		} else {
			GLES20.glDrawArrays(mode, 0, numvert);
		}
	}

	/**
	 * Same decisions as drawWithArray, but each attribute reads from its buffer object at offset
	 * 0.
	 */
	private void drawWithVBO(GLShader shader, boolean isColor, boolean isUseTan) {
		int texid = texID;
		if (textures > 0) texid = textures;
		int bmpid = bumpID;
		if (bumpmap > 0) bmpid = bumpmap;

		// With a buffer bound, the final argument 0 is a byte offset into that buffer, not a
		// client pointer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vtxID);
		GLES20.glVertexAttribPointer(shader.aVertexLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(shader.aVertexLoc);
		if (normalBuffer != null && shader.aNormalLoc >= 0) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, nrmID);
			GLES20.glVertexAttribPointer(shader.aNormalLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(shader.aNormalLoc);
		}
		if (isColor) {
			if (isUseTan && tangentBuffer != null && shader.aTangentLoc >= 0) {
				if ((colorMode != GLSHAPE_COLOR_TEXTURE || texid == 0) && textureBuffer != null && shader.aTexCoordLoc >= 0) {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvID);
					GLES20.glVertexAttribPointer(shader.aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
					GLES20.glEnableVertexAttribArray(shader.aTexCoordLoc);
				}
				if (shader.isEnableBumpMap() && bmpid > 0) {
			    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0+BUMPTEXTURE_UNIT);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bmpid);
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				}
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tgtID);
				GLES20.glVertexAttribPointer(shader.aTangentLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
				GLES20.glEnableVertexAttribArray(shader.aTangentLoc);
			}
			if (colorMode == GLSHAPE_COLOR_TEXTURE && texid != 0) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				shader.glAlphaFunc(GLES20.GL_GREATER, 0.5f);
				shader.glEnable(GLES20.GL_TEXTURE_2D);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texid);
		    	shader.glColor4fv(colorShape, 0);
				if (textureBuffer != null && shader.aTexCoordLoc >= 0) {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvID);
					GLES20.glVertexAttribPointer(shader.aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
					GLES20.glEnableVertexAttribArray(shader.aTexCoordLoc);
				}
			} else {
				shader.glEnable(GLES10.GL_COLOR_MATERIAL);
				if (colorMode == GLSHAPE_COLOR_VERTEX && colorBuffer != null && shader.aColorLoc >= 0) {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colID);
					GLES20.glVertexAttribPointer(shader.aColorLoc, 4, GLES20.GL_FLOAT, false, 0, 0);
					GLES20.glEnableVertexAttribArray(shader.aColorLoc);
				} else {
			    	shader.glColor4fv(colorShape, 0);
				}
			}
		}
		// Takes the indexed path when an index buffer object was generated, and unbinds it
		// afterwards.
		if (idxID > 0) {
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, idxID);
			GLES20.glDrawElements(mode, numid, GLES20.GL_UNSIGNED_SHORT, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			GLES20.glDrawArrays(mode, 0, numvert);
		}
		// Leaves no array buffer bound, so a later client-array draw is not read as offsets.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Post-multiplies viewMat, so the shift happens in the shape's own coordinates, before its
	 * existing rotation and scale.
	 */
	public void translateBefore(float x, float y, float z) {
		Matrix.translateM(viewMat, 0, x, y, z);
	}

	/**
	 * Adding to the translation column equals multiplying a translation onto the left, which
	 * shifts the shape in parent coordinates after its existing transform.
	 */
	public void translateAfter(float x, float y, float z) {
		viewMat[12] += x;
		viewMat[13] += y;
		viewMat[14] += z;
	}

	/**
	 * viewMat = viewMat*Rz*Ry*Rx, so model points are turned about x first, then y, then z, all in
	 * local axes.
	 */
	public void rotateBefore(float x, float y, float z) {
    	Matrix.rotateM(viewMat, 0, z, 0.0f, 0.0f, 1.0f);
    	Matrix.rotateM(viewMat, 0, y, 0.0f, 1.0f, 0.0f);
    	Matrix.rotateM(viewMat, 0, x, 1.0f, 0.0f, 0.0f);
	}

	/**
	 * Pre-multiplies the rotations, so they act on the already transformed shape about the parent
	 * origin; three 16-float slots keep each product from overlapping its inputs.
	 */
	public void rotateAfter(float x, float y, float z) {
		float tmp[] = new float[48];
		// viewMat = Rz * Ry * Rx * viewMat
		Matrix.setRotateM(tmp, 0, x, 1.0f, 0.0f, 0.0f);
		Matrix.multiplyMM(tmp, 16, tmp, 0, viewMat, 0);
		Matrix.setRotateM(tmp, 0, y, 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(tmp, 32, tmp, 0, tmp, 16);
		Matrix.setRotateM(tmp, 0, z, 0.0f, 0.0f, 1.0f);
		Matrix.multiplyMM(viewMat, 0, tmp, 0, tmp, 32);
	}

	/**
	 * Clears the translation before rotating and restores it afterwards, so the shape turns in
	 * place about its current position instead of swinging about the parent origin.
	 */
	public void rotateAfterOwn(float x, float y, float z) {
		float tx, ty, tz;
        tx = viewMat[12];
        ty = viewMat[13];
        tz = viewMat[14];
        viewMat[12] = viewMat[13] = viewMat[14] = 0.0f;
        rotateAfter(x, y, z);
        viewMat[12] = tx;
        viewMat[13] = ty;
        viewMat[14] = tz;
	}

	/**
	 * Scales columns 0, 1 and 2, which equals viewMat*S and so stretches along the shape's local
	 * axes.
	 */
	public void scale(float x,float y,float z) {
	    for(int i=0; i<4; i++) {
        	viewMat[i]   *= x;
        	viewMat[i+4] *= y;
        	viewMat[i+8] *= z;
	    }
	}

	/**
	 * GL needs direct native-order memory; the position is reset to 0 so readers start at the
	 * first element. Six floats give 6*32/8 = 24 bytes.
	 */
	public static final FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*Float.SIZE/8);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		((Buffer) fb).position(0);
		return fb;
	}

	public static final IntBuffer makeIntBuffer(int[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*Integer.SIZE/8);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib = bb.asIntBuffer();
		ib.put(arr);
		((Buffer) ib).position(0);
		return ib;
	}

	public static final ShortBuffer makeShortBuffer(short[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*Short.SIZE/8);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer sb = bb.asShortBuffer();
		sb.put(arr);
		((Buffer) sb).position(0);
		return sb;
	}

	public static final ByteBuffer makeByteBuffer(byte[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length);
		bb.put(arr);
		((Buffer) bb).position(0);
		return bb;
	}

	/**
	 * Hue in degrees, wrapped into 0 to 360, with s, v and a in 0 to 1.
	 */
	public void hsva2rgba(float[] rgba, float h, float s, float v, float a) {
		// If any of s, v or a is above 1, rgba is left untouched.
		if (s > 1 || v > 1 || a > 1) return;
		float th = h % 360;
		if (th < 0) th += 360;
		// Picks the 60-degree sector: h 90, s 1, v 1 gives i 1, f 0.5, p 0, q 0.5, so case 1
		// yields (0.5, 1, 0).
		int i = (int) Math.floor(th / 60);
		float f = th / 60 - i;
		float p = v * (1 - s);
		float q = v * (1 - s * f);
		float t = v * (1 - (1 - f) * s);
		rgba[3] = a;
		// Zero saturation is grey at v; alpha has already been written.
		if (s == 0) {
			rgba[2] = rgba[1] = rgba[0] = v;
			return;
		}
		switch (i) {
		case 0: rgba[0] = v; rgba[1] = t; rgba[2] = p; break;
		case 1: rgba[0] = q; rgba[1] = v; rgba[2] = p; break;
		case 2: rgba[0] = p; rgba[1] = v; rgba[2] = t; break;
		case 3: rgba[0] = p; rgba[1] = q; rgba[2] = v; break;
		case 4: rgba[0] = t; rgba[1] = p; rgba[2] = v; break;
		case 5: rgba[0] = v; rgba[1] = p; rgba[2] = q; break;
		}
	}

	/**
	 * Clamps l and s into 0 to 1, wraps the hue, and builds each channel from a trapezoid between
	 * lMin and lMax.
	 */
	public void hlsa2rgba(float[] rgba, float h, float l, float s, float a) {
		float th;
		if (l < 0) l = 0; else if (l > 1) l = 1;
		if (s < 0) s = 0; else if (s > 1) s = 1;
		th = h % 360;
		if (th < 0) th += 360;
		float lMin,lMax;
		// For h 0, l 0.5, s 1 this gives lMin 0 and lMax 1.
		if (l <= 0.5f) {
			lMin = l * (1.0f - s);
			lMax = 2.0f * l - lMin;
		} else {
			lMax = (1.0f - s) * l + s;
			lMin = 2.0f * l - lMax;
		}
		if (s == 0.0f) {
			for (int i=0; i<3; i++) {
				rgba[i] = l;
				if (rgba[i] > 1.0f) rgba[i] = 1.0f;
			}
		} else {
			for (int i=0; i<3; i++) {
				// Red reads the hue shifted by +120, green by 0 and blue by -120. For h 0 these
				// give 120, 0 and 240, so the result is (1, 0, 0): red.
				float ftmp = (th + (1-i)*120) % 360;
				if (ftmp < 0) ftmp += 360;
				if (ftmp < 60) {
					rgba[i] = lMin + (lMax-lMin)*ftmp/60;
				} else if (ftmp < 180) {
					rgba[i] = lMax;
				} else if (ftmp < 240) {
					rgba[i] = lMin + (lMax-lMin)*(240-ftmp)/60;
				} else {
					rgba[i] = lMin;
				}
				if (rgba[i] > 1.0f) rgba[i] = 1.0f;
			}
		}
		rgba[3] = a;
	}

	/**
	 * Maps the vector at v[nv..nv+2] to an opaque colour centred on 0.5. The divisor is the
	 * squared length, so (1,0,0) gives (1, 0.5, 0.5) and (2,0,0) gives (0.75, 0.5, 0.5).
	 */
	public void vect2rgba(float[] rgba, int nc, float[] v, int nv) {
		double t;
		t = v[nv]*v[nv] + v[nv+1]*v[nv+1] + v[nv+2]*v[nv+2];
		// A zero vector maps to mid grey instead of dividing by zero.
		if (t == 0) t = 1;
		rgba[nc] = (float)(0.5 + (v[nv]*0.5/t));
		rgba[nc+1] = (float)(0.5 + (v[nv+1]*0.5/t));
		rgba[nc+2] = (float)(0.5 + (v[nv+2]*0.5/t));
		rgba[nc+3] = 1.0f;
	}

	/**
	 * n is a vertex index: the colour goes to rgba[n*4..] and the vector comes from [n*3..], so
	 * vertex 2 writes element 8 and reads element 6. A missing source array leaves that colour
	 * unchanged.
	 */
	public void makergba(float[] rgba, int n, int gradtype) {
		switch(gradtype) {
		case GLSHAPE_COLOR_VERTEX_VERT:
			if (vertices != null) vect2rgba(rgba, n*4, vertices, n*3);
			break;
		case GLSHAPE_COLOR_VERTEX_NORM:
			if (normals != null) vect2rgba(rgba, n*4, normals, n*3);
			break;
		case GLSHAPE_COLOR_VERTEX_TAN:
			if (tangent != null) vect2rgba(rgba, n*4, tangent, n*3);
			break;
		// Unknown modes also copy from hls, which must then be non-null.
		case GLSHAPE_COLOR_VERTEX_HLS:
		default:
			rgba[n*4+0] = hls[n*4+0];
			rgba[n*4+1] = hls[n*4+1];
			rgba[n*4+2] = hls[n*4+2];
			rgba[n*4+3] = hls[n*4+3];
			break;
		}
	}

	/**
	 * Applies a deferred gradient change; it calls GL when a colour buffer object exists, so call
	 * it where the GL context is current.
	 */
	public void checkVertColorChange() {
		if (doGradChange) {
			makeVertColor(gradMode);
			doGradChange = false;
		}
	}

	/**
	 * colors and hls must have the same length, at least numvert*4. A new direct buffer replaces
	 * colorBuffer, and the GL copy is refreshed only when a colour buffer object already exists.
	 */
	public void makeVertColor(int gradtype) {
		gradMode = gradtype;
		if (gradtype == GLSHAPE_COLOR_VERTEX_HLS) {
			System.arraycopy(hls, 0, colors, 0, hls.length);
		} else {
			for (int i=0; i<numvert; i++) {
				makergba(colors, i, gradtype);
			}
		}
		colorBuffer = makeFloatBuffer(colors);
		if(colID != 0) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colID);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numvert*4*4, colorBuffer,
					GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * Returns null at this level.
	 */
	public ArrayList<Object> getOption() {
		return null;
	}

	public void setOption(Bundle b) {
	}

	//======================================================================
	//	Parcelable
	//======================================================================

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Field order here must match readFromParcel exactly. Geometry, buffers and GL names are not
	 * written.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(isVisible ? 1 : 0);
		out.writeInt(isEnabled ? 1 : 0);
		out.writeFloat(scale);
		out.writeFloatArray(viewMat);
		out.writeInt(colorMode);
		out.writeInt(gradMode);
		out.writeFloatArray(colorShape);
		out.writeInt(isTransparent ? 1 : 0);
		out.writeInt(isBumpmap ? 1 : 0);
		out.writeInt(isUseVBO ? 1 : 0);
		out.writeInt(id);
		out.writeString(name);
		// A leading count of 0 stands for null params; otherwise the count is followed by the
		// array.
		if (params == null) {
			out.writeInt(0);
		} else {
			out.writeInt(params.length);
			out.writeFloatArray(params);
		}
	}
	/**
	 * Reads in the same order writeToParcel wrote.
	 */
	public void readFromParcel(Parcel in) {
		isVisible = (in.readInt() != 0);
		isEnabled = (in.readInt() != 0);
		scale = in.readFloat();
		// Fills the existing 16- and 4-element arrays; Parcel.readFloatArray throws if the stored
		// length differs.
		in.readFloatArray(viewMat);
		colorMode = in.readInt();
		gradMode = in.readInt();
		in.readFloatArray(colorShape);
		isTransparent = (in.readInt() != 0);
		isBumpmap = (in.readInt() != 0);
		isUseVBO = (in.readInt() != 0);
		id = in.readInt();
		name = in.readString();
		int n = in.readInt();
		// A count of 0 leaves params as it was.
		if (n > 0) {
			params = new float[n];
			in.readFloatArray(params);
		}
	}
	/**
	 * Used by Android to rebuild shapes from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<GLShape> CREATOR = new Parcelable.Creator<GLShape>() {
		public GLShape createFromParcel(Parcel in) {
			return new GLShape(in);
		}
		public GLShape[] newArray(int size) {
			return new GLShape[size];
		}
	};
}
