package mie_u.mach.robot.shape;

import android.os.Bundle;

import java.util.ArrayList;

/** TorusKnot class
 * 
 * Create TorusKnot shape
 * 
 */
public class TorusKnot extends Tube {
	public TorusKnot () { /** empty constructor for parcelable */
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Torus Knot";
		init ();
	}

	public TorusKnot (int p, int q, float b, float rT, int type, int sn, int cn, boolean interpolate, int nTxRow, int nTxCol) {
		colorMode = GLSHAPE_COLOR_VERTEX;
		name = "Torus Knot";
		init ();
		makeShape (p, q, b, rT, type, sn, cn, interpolate, nTxRow, nTxCol);
	}

	public void remake () {
		makeShape ((int) params [0],(int) params [1], params [2], params [3], (int) params [4],
				(int) params [5], (int) params [6], params [7] != 0f, (int) params [8], (int) params [9]);
	}

	/**
	 * Creates TorusKnot shape
	 * @param sn	number of sectional segments
	 * @param cn	number of circumferential segments
	 * @param rT	radius of tube
	 * @param type	type of knot
	 * @param interpolate	whether interpolate
	 * @param nTxRow number to paste texture in row
	 * @param nTxCol number to paste texture in column
	 */
	public void makeShape (int p, int q, float b, float rT, int type, int sn, int cn, boolean interpolate, int nTxRow, int nTxCol) {
		// interpolate is stored as 1 or 0 because params holds only floats; remake turns it back
		// into a boolean.
		params = new float [] {p, q, b, rT, type, sn, cn, interpolate ? 1 : 0, nTxRow, nTxCol};
		// With interpolation an extra point is added so the last can repeat the first and close
		// the loop.
		if (interpolate) {
			cn++;
		}
		Vector3 [] pV = new Vector3 [cn];
		for (int i = 0; i < cn; i++) {
			pV [i] = new Vector3 ();
		}
		makeKnot (pV, p, q, b, type, cn, interpolate);
		super.makeShape (pV, rT, sn, cn, interpolate, nTxRow, nTxCol);
	}

	public void makeKnot (Vector3 [] pV, int p, int q, float b, int type, int cn, boolean bLoop) {
		double dt;
		if (bLoop) {
			// Dividing by cn - 1 makes point cn - 1 land at t = 2 pi, equal to point 0.
			dt = Math.PI * 2.0 / (cn - 1);
		} else {
			dt = Math.PI * 2.0 / cn;
		}

		double t;
		if (type == 0) { // standard type
			for (int i = 0; i < cn; i++) {
				t = dt * i;
				// Dividing by 1 + b keeps x and y within unit radius, since the cosine term is at
				// most 1 + b.
				pV [i].x = (Math.cos (q * t) + b) * Math.cos (p * t) / (1f + b);
				pV [i].y = (Math.cos (q * t) + b) * Math.sin (p * t) / (1f + b);
				pV [i].z = Math.sin (q * t) / (1f + b);
			}
		} else { // alternative type
			for (int i = 0; i < cn; i++) {
				t = dt * i;
				pV [i].x = (Math.cos ((q - p) * t) + b * Math.cos (p * t)) / (1f + b);
				pV [i].y = (Math.sin ((q - p) * t) - b * Math.sin (p * t)) / (1f + b);
				// Here z is scaled by one third instead of 1 + b.
				pV [i].z = Math.sin (q * t) / 3d;
			}
		}
	}

	/**
	 * Pairs of label and value; the SPINNER entry lists the choices 0 and 1 for knot type.
	 */
	public ArrayList <Object> getOption () { // tell option list
		ArrayList <Object> objList = new ArrayList <Object> ();
		objList.add ("Knot p");
		objList.add (Integer.valueOf ((int) params [0]));
		objList.add ("Knot q");
		objList.add (Integer.valueOf ((int) params [1]));
		objList.add ("Knot b");
		objList.add (Float.valueOf (params [2]));
		objList.add ("Knot r");
		objList.add (Float.valueOf (params [3]));
		objList.add ("SPINNER Knot type");
		objList.add ("0\n1");
		objList.add ("Knot type");
		objList.add (Integer.valueOf ((int) params [4]));
		return objList;
	}

	/**
	 * Bundle keys must match getOption labels; a missing key yields 0 and rebuilds with that.
	 */
	public void setOption (Bundle bundle) { // set options from bundle
		if (bundle != null) {
			params [0] = bundle.getInt ("Knot p");
			params [1] = bundle.getInt ("Knot q");
			params [2] = bundle.getFloat ("Knot b");
			params [3] = bundle.getFloat ("Knot r");
			params [4] = bundle.getInt ("Knot type");
			remake ();
		}
	}
}
