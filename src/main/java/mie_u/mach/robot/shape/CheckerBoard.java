/*
 * Draws an nw-by-nh grid of square tiles by drawing one Rectangle of side len once per tile with a
 * shifted view matrix. draw saves viewMat, offsets it for each tile, lets Rectangle draw, then
 * restores it, so callers see viewMat unchanged. Tiles alternate the two shared colors when
 * isPattern is set; otherwise every tile is white.
 */
package mie_u.mach.robot.shape;

import android.opengl.Matrix;
import android.os.Parcel;

import mie_u.mach.robot.ogl.GLShader;

public class CheckerBoard extends Rectangle {
	private float len; /** pattern length */
	private int nw; /** number of segments in width. */
	private int nh; /** number of segments in height */
	private boolean isPattern = true; /** whether pattern colored */

	/**
	 * Shared by every board, so changing an element recolors all boards.
	 */
	public static float [] black = new float [] {0.3f, 0.3f, 0.3f, 1f};
	public static float [] white = new float [] {0.8f, 0.8f, 0.8f, 1f};

	public CheckerBoard () { /** empty constructor for parcelable */
		super ();
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "CheckerBoard";
		init ();
	}
	public CheckerBoard (float len, int nw, int nh, boolean isPattern) {
		super ();
		this.isPattern = isPattern;
		this.len = len;
		this.nw = nw;
		this.nh = nh;
		colorMode = GLSHAPE_COLOR_SHAPE;
		name = "CheckerBoard";
		init ();
		makeShape (-len / 2, -len / 2, len / 2, len / 2);
	}

	public void draw (GLShader shader, float [] projMatrix, float [] mvMatrix, boolean isColor, boolean isUseTan) {
		float [] mat = new float [16]; // save current matrix
		System.arraycopy (this.viewMat, 0, mat, 0, this.viewMat.length);

		// Offsets center the grid on the origin: len 2 with nw 3 gives ofsx 2, so tiles sit at x =
		// -2, 0, 2.
		float ofsx = len * (nw - 1) / 2;
		float ofsy = len * (nh - 1) / 2;
		if (isColor & !isPattern) {
			setShapeColor4fv (white, 0);
		}
		for (int j = 0; j < nh; j++) {
			for (int i = 0; i < nw; i++) {
				if (isColor & isPattern) {
					// Tile (0,0) is black, and neighbors alternate because i + j changes parity
					// with each step.
					setShapeColor4fv (((i + j) % 2 != 0) ? white : black, 0);
				}
				// Starting from the saved matrix each time keeps translations from piling up
				// across tiles.
				System.arraycopy (mat, 0, this.viewMat, 0, this.viewMat.length);
				Matrix.translateM (this.viewMat, 0, len * i - ofsx, len * j - ofsy, 0);
				super.draw (shader, projMatrix, mvMatrix, isColor, isUseTan);
			}
		}

		// restore matrix
		System.arraycopy (mat, 0, this.viewMat, 0, this.viewMat.length);
	}

	public boolean getIsPattern () { // whether pattern colored
		return isPattern;
	}
	public void setIsPattern (boolean isPattern) { // whether use pattern color
		this.isPattern = isPattern;
	}

	public void writeToParcel (Parcel out, int flags) { // write to parcel object
		super.writeToParcel (out, flags);
		// readFromParcel must read these fields back in this same order.
		out.writeInt (isPattern ? 1 : 0);
		out.writeFloat (len);
		out.writeInt (nw);
		out.writeInt (nh);
	}

	public void readFromParcel (Parcel in) { // read from parcel object
		super.readFromParcel (in);
		isPattern = (in.readInt () != 0);
		len = in.readFloat ();
		nw = in.readInt ();
		nh = in.readInt ();
	}
}
