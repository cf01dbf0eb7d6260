package mie_u.mach.robot.ogl;

import static org.junit.Assert.*;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mie_u.mach.robot.ogllight.OptionDialog;
import mie_u.mach.robot.shape.GLShape;
import mie_u.mach.robot.shape.Torus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSystemClock;

/** Rendering, and the rules of the renderer that the rest of the app relies on. */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
    private static final float EPS = 1e-4f;
    private GLRenderer renderer;

    @Before
    public void setUp() {
        renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
    }

    private float[] eyeSpace(float[] v) {
        float[] mv = renderer.scene.viewMat.clone();
        mv[14] -= 8.0f;
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, mv, 0, v, 0);
        return out;
    }

    private static float[] direction(float[] v) {
        float len = Matrix.length(v[0], v[1], v[2]);
        return new float[] {v[0] / len, v[1] / len, v[2] / len};
    }

    /** Keeps the matrices handed to the shader, which the GLES calls here otherwise drop. */
    @Implements(GLES20.class)
    public static class MatrixGLES20 extends ShadowGLES20 {
        static final List<float[]> matrices = new ArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
        }
    }

    @Test
    @Config(shadows = MatrixGLES20.class)
    public void drawsTheSceneLitByTheLights() {
        assertTrue(renderer.shader.isEnable());
        assertEquals(7, renderer.shapeList.size());
        renderer.onDrawFrame(null);
        float[][] colors = {{1, 0, 0, 1}, {0, 1, 0, 1}, {0, 0, 1, 1}};
        for (int i = 0; i < GLShader.MAX_LIGHT; i++) {
            Light l = renderer.light[i];
            GLShader.LightMaterial lm = renderer.shader.light[i];
            assertArrayEquals(colors[i], lm.diffuse, EPS);
            assertArrayEquals(eyeSpace(l.pos), lm.position, EPS);
            float[] dir = eyeSpace(new float[] {l.spotDir[0], l.spotDir[1], l.spotDir[2], 0});
            assertArrayEquals(new float[] {dir[0], dir[1], dir[2]}, Arrays.copyOf(lm.spotDirection, 3), EPS);
            assertEquals(l.spotCutoff, lm.spotParam[1], EPS);
            assertEquals(Math.cos(Math.toRadians(l.spotCutoff)), lm.spotParam[2], EPS);
            assertEquals(l.spotExp, lm.spotParam[0], EPS);
            // The lights stand on their circle over the floor, a third of a turn apart.
            assertEquals(2.0f, Math.hypot(l.pos[0], l.pos[1]), EPS);
            assertEquals(3.0f, l.pos[2], EPS);
        }
        // Spin and swing advance with the time between frames, at their speeds per second.
        float spin = renderer.light[0].rot[2];
        float swing = renderer.light[0].arc[0];
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        renderer.onDrawFrame(null);
        assertEquals(spin + renderer.getSpeedSpin() / 2, renderer.light[0].rot[2], EPS);
        assertEquals(swing + renderer.getSpeedSwing() / 2, renderer.light[0].arc[0], EPS);
        assertEquals(Math.toRadians(renderer.light[0].rot[2]),
                Math.atan2(renderer.light[0].pos[1], renderer.light[0].pos[0]), EPS);

        // A shape's scale sizes it where it stands, and does not move it.
        GLShape shape = renderer.shapeList.get(0);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        Matrix.translateM(shape.viewMat, 0, identity, 0, 1, 0, 0);
        shape.scale = 2;
        shape.isVisible = true;
        MatrixGLES20.matrices.clear();
        shape.draw(renderer.shader, identity, identity, false, false);
        float[] modelView = MatrixGLES20.matrices.get(0);
        assertEquals(2, modelView[0], EPS);
        assertEquals(1, modelView[12], EPS);
    }

    @Test
    public void alignmentAimsTheSpots() {
        for (Light l : renderer.light) {
            l.arc[0] = 0;	// no swing
        }
        renderer.setLightAlignment(1);
        renderer.onDrawFrame(null);
        for (Light l : renderer.light) {
            // At the centre of the floor.
            assertArrayEquals(direction(new float[] {-l.pos[0], -l.pos[1], -l.pos[2]}), direction(l.spotDir), EPS);
        }
        renderer.setLightAlignment(0);
        renderer.onDrawFrame(null);
        assertArrayEquals(new float[] {0, 0, -1}, renderer.light[1].spotDir, EPS);
        renderer.setLightAlignment(-1);
        renderer.onDrawFrame(null);
        Light l = renderer.light[2];
        // Away from the axis, as far as 1 aims towards it.
        assertArrayEquals(direction(new float[] {l.pos[0], l.pos[1], -l.pos[2]}), direction(l.spotDir), EPS);

        // The swing turns the spot to and fro about its aim.
        renderer.setLightAlignment(0);
        l.arc[0] = 90;
        renderer.onDrawFrame(null);
        assertEquals(Math.cos(Math.toRadians(20)), -l.spotDir[2], EPS);
    }

    /** The Bundle that OptionDialog gives back when OK is pressed with no change. */
    private static Bundle dialogResult(Bundle option) {
        ArrayList<?> list = (ArrayList<?>) option.getSerializable("setting");
        Bundle b = new Bundle();
        for (int i = 0; i < list.size(); i += 2) {
            String key = (String) list.get(i);
            Object value = list.get(i + 1);
            if (key.startsWith(OptionDialog.SEEKBAR) || key.startsWith(OptionDialog.SPINNER)) {
                continue;
            }
            if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) b.putInt(key, (Integer) value);
            else b.putFloat(key, (Float) value);
        }
        return b;
    }

    @Test
    public void optionsRoundTripAndApply() {
        Bundle b = dialogResult(renderer.getOption());
        renderer.setOption(b);
        assertEquals(b.toString(), dialogResult(renderer.getOption()).toString());

        b.putFloat("Spot cutoff", 45);
        b.putBoolean("Light 2", false);
        b.putInt("Light 1 color", 2);
        b.putBoolean("Floor pattern", false);
        b.putInt("Vertex color", GLShape.GLSHAPE_COLOR_VERTEX_NORM);
        b.putBoolean("Use VBO", false);
        b.putFloat("Torus rad_o", 0.7f);
        renderer.setOption(b);
        assertEquals(b.toString(), dialogResult(renderer.getOption()).toString());

        renderer.onDrawFrame(null);
        assertEquals(45, renderer.shader.light[2].spotParam[1], EPS);
        // A light that is off gives no light; its colour stays for when it is on again.
        assertArrayEquals(new float[] {0, 0, 0, 1}, renderer.shader.light[1].diffuse, EPS);
        assertArrayEquals(new float[] {0, 0, 1, 1}, renderer.shader.light[0].diffuse, EPS);
        Torus torus = (Torus) renderer.shapeList.get(1);
        assertEquals(0.7f, torus.params[3], EPS);
        for (GLShape shape : renderer.shapeList) {
            assertFalse(shape.isUseVBO);
            if (shape.colorMode == GLShape.GLSHAPE_COLOR_VERTEX) {
                assertEquals(GLShape.GLSHAPE_COLOR_VERTEX_NORM, shape.gradMode);
                // Drawn shapes take the new colouring at once, the others when they are shown.
                assertEquals(!shape.isVisible, shape.doGradChange);
            }
        }
    }

    @Test
    public void keptStateComesBackIntoTheSameShapes() {
        renderer.restoreInstanceState(null);	// nothing kept yet: no change
        assertEquals(30, renderer.getSpotCutoff(), EPS);
        GLShape torus = renderer.shapeList.get(1);
        renderer.saveInstanceState(null);
        renderer.setSpotCutoff(10);
        torus.isVisible = true;
        torus.params[2] = 0.1f;
        renderer.light[0].isEnable = false;
        renderer.restoreInstanceState(null);
        assertSame(torus, renderer.shapeList.get(1));
        assertFalse(torus.isVisible);
        assertEquals(0.25f, torus.params[2], EPS);
        assertEquals(30, renderer.getSpotCutoff(), EPS);
        assertTrue(renderer.light[0].isEnable);
        // The shapes are made again from their restored values on the GL thread's next frame.
        float[] before = torus.params;
        renderer.onDrawFrame(null);
        assertNotSame(before, torus.params);
        assertArrayEquals(before, torus.params, EPS);
    }
}
