package mie_u.mach.robot.shape;

/** Vector3 class
 *
 * A 3D vector of doubles, used by Tube to build the frames along its path
 *
 */
public class Vector3 {
	public double x, y, z;

	public Vector3 () {
	}
	public Vector3 (double x, double y, double z) {
		set (x, y, z);
	}

	public void set (double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** @return a new vector this - v */
	public Vector3 sub (Vector3 v) {
		return new Vector3 (x - v.x, y - v.y, z - v.z);
	}

	/** @return a new vector this x v */
	public Vector3 Cross (Vector3 v) {
		return new Vector3 (y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public double Dot (Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Scales this vector to length 1.
	 * @return false, leaving the vector unchanged, when it has no length
	 */
	public boolean Normalize () {
		double len = Math.sqrt (Dot (this));
		if (len == 0.0) {
			return false;
		}
		set (x / len, y / len, z / len);
		return true;
	}

	/** @return the angle between this and v in radians */
	public double VectorsAngle (Vector3 v) {
		double len = Math.sqrt (Dot (this) * v.Dot (v));
		// Rounding can take the cosine just past 1 for parallel vectors, where acos gives NaN.
		return Math.acos (Math.max (-1.0, Math.min (1.0, Dot (v) / len)));
	}
}
