/*
 * Checks Vector3 arithmetic and the frames TorusKnot computes along a closed path. Each tangent,
 * normal and binormal must be unit length and pairwise orthogonal, the tangent must point along
 * the path, and the normal must match at both ends of the loop.
 */
package mie_u.mach.robot.shape;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frames that Tube builds with Vector3 along a path. */
@RunWith(RobolectricTestRunner.class)
public class TubeTest {
    /**
     * Tolerance for most checks; the loop-closing check uses a looser 1e-3.
     */
    private static final double EPS = 1e-4;

    @Test
    public void framesAlongATorusKnotAreUnitAndOrthogonal() {
        int n = 65;
        TorusKnot knot = new TorusKnot();
        Vector3[] path = new Vector3[n];
        Vector3[] t = new Vector3[n];
        Vector3[] nv = new Vector3[n];
        Vector3[] b = new Vector3[n];
        for (int i = 0; i < n; i++) {
            // Only path slots are filled here; t, nv and b start null, and makeFrame must fill
            // them.
            path[i] = new Vector3();
        }
        knot.makeKnot(path, 2, 3, 0.5f, 0, n, true);
        knot.makeFrame(path, t, nv, b, n, true);
        for (int i = 0; i < n; i++) {
            for (Vector3 v : new Vector3[] {t[i], nv[i], b[i]}) {
                assertEquals(1.0, v.Dot(v), EPS);
            }
            assertEquals(0.0, t[i].Dot(nv[i]), EPS);
            assertEquals(0.0, t[i].Dot(b[i]), EPS);
            assertEquals(0.0, nv[i].Dot(b[i]), EPS);
            // The tangent follows the path.
            if (i > 0 && i < n - 1) {
                // The difference of the two neighbours approximates the path direction, so a
                // positive dot product means the tangent is not reversed.
                assertTrue(t[i].Dot(path[i + 1].sub(path[i - 1])) > 0);
            }
        }
        // The loop closes: the frame ends as it starts.
        assertEquals(0.0, nv[0].VectorsAngle(nv[n - 1]), 1e-3);
    }

    @Test
    public void vectorRules() {
        Vector3 zero = new Vector3();
        // A zero vector has no direction, so Normalize reports false.
        assertFalse(zero.Normalize());
        assertEquals(0.0, zero.Dot(zero), 0.0);
        Vector3 v = new Vector3(3, 0, 4);
        // (3, 0, 4) has length 5, so it becomes (0.6, 0, 0.8).
        assertTrue(v.Normalize());
        assertEquals(0.6, v.x, EPS);
        assertEquals(0.8, v.z, EPS);
        Vector3 c = new Vector3(1, 0, 0).Cross(new Vector3(0, 1, 0));
        assertEquals(1.0, c.z, EPS);
        // The angle ignores length, so the y vector of length 2 still gives pi/2.
        assertEquals(Math.PI / 2, new Vector3(1, 0, 0).VectorsAngle(new Vector3(0, 2, 0)), EPS);
        assertEquals(0.0, v.VectorsAngle(v), EPS);
        assertEquals(-1.0, new Vector3(1, 2, 3).sub(new Vector3(2, 2, 3)).x, EPS);
    }
}
