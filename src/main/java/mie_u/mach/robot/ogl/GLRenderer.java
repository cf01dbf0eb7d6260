package mie_u.mach.robot.ogl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mie_u.mach.robot.ogllight.OptionDialog;
import mie_u.mach.robot.ogllight.R;
import mie_u.mach.robot.shape.CheckerBoard;
import mie_u.mach.robot.shape.GLShape;
import mie_u.mach.robot.shape.GLine;
import mie_u.mach.robot.shape.GPoint;
import mie_u.mach.robot.shape.Rectangle;
import mie_u.mach.robot.shape.Sphere;
import mie_u.mach.robot.shape.StellaOctangula;
import mie_u.mach.robot.shape.Torus;
import mie_u.mach.robot.shape.TorusKnot;
import mie_u.mach.robot.shape.Triangle;
import mie_u.mach.robot.shape.WTriangle;

/**
 * Draws the selectable shapes standing over a checkered floor, lit by three coloured spot lights
 * that circle the scene's centre axis (spin) and swing to and fro about their aim. The floor lies
 * in the xy plane and z points up. Scene, lights and shapes are kept on the Java side, so they
 * can be saved and restored, and are pushed to GLShader on every frame.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
	private static final String STATE_KEY = "GLRenderer";
	private static final float EYE_DISTANCE = 8.0f;	// from the eye to the scene's centre
	private static final float SHAPE_HEIGHT = 1.0f;		// of the shapes' centre over the floor
	private static final float LIGHT_RADIUS = 2.0f;		// of the lights' circle about the axis
	private static final float LIGHT_HEIGHT = 3.0f;		// of the lights over the floor
	private static final float SWING_ANGLE = 20.0f;		// the spots swing by this many degrees
	private static final float MARKER_LENGTH = 1.0f;	// of the line along each spot direction
	private static final float[][] LIGHT_COLORS = {
		{1f, 0f, 0f, 1f}, {0f, 1f, 0f, 1f}, {0f, 0f, 1f, 1f}
	};
	private static final String LIGHT_COLOR_NAMES = "Red\nGreen\nBlue";
	private static final String GRAD_MODE_NAMES = "HLS\nVertex\nNormal\nTangent";
	private static final float[] NO_LIGHT = {0f, 0f, 0f, 1f};
	private static final float[] AMBIENT_MODEL = {0.2f, 0.2f, 0.2f, 1f};
	private static final float SHININESS = 32.0f;
	private static final float[] ORIGIN = {0f, 0f, 0f, 1f};
	private static final float[] DOWN = {0f, 0f, -1f, 0f};

	private static final String ALIGNMENT = "Light alignment";
	private static final String CUTOFF = "Spot cutoff";
	private static final String EXPONENT = "Spot exponent";
	private static final String SWING_SPEED = "Swing speed";
	private static final String SPIN_SPEED = "Spin speed";
	private static final String PATTERN = "Floor pattern";
	private static final String GRAD_MODE = "Vertex color";
	private static final String USE_VBO = "Use VBO";

	private Context context;
	GLShader shader = new GLShader();
	public ArrayList<GLShape> shapeList = new ArrayList<GLShape>();
	private CheckerBoard floor;
	private GPoint lightPoint;
	private GLine lightLine;
	Light[] light = new Light[GLShader.MAX_LIGHT];
	/** Each light's model matrix: spin about the axis, place on its circle, tilt its spot. */
	private float[][] lightMat = new float[GLShader.MAX_LIGHT][16];
	/** Holds the scene matrix in its viewMat, so that the view turns and moves as a shape does. */
	GLShape scene = new GLShape();
	private float[] projMat = new float[16];

	private float lightAlignment;	// -1..1
	private float speedSwing;		// degrees of swing phase per second
	private float speedSpin;		// degrees of spin per second
	private long prevTime = 0;
	private boolean isRemake = false;
	/** The kept copy for saveInstanceState(null) and restoreInstanceState(null). */
	private Bundle keptState = null;

	public GLRenderer(Context context) {
		this.context = context;
		init(true);
	}

	/**
	 * Resets the view; with isDefault, also the lights, the five parameters and the shapes.
	 */
	public void init(boolean isDefault) {
		initView();
		if (isDefault) {
			lightAlignment = 0.5f;
			speedSwing = 60.0f;
			speedSpin = 30.0f;
			for (int i = 0; i < light.length; i++) {
				Light l = new Light();
				l.isEnable = true;
				setLightColor(l, i);
				l.atten[0] = 1.0f;
				l.rad = LIGHT_RADIUS;
				l.trans[2] = LIGHT_HEIGHT;
				l.rot[2] = 360.0f / light.length * i;
				l.swing[0] = SWING_ANGLE;
				l.spotExp = 10.0f;
				l.spotCutoff = 30.0f;
				light[i] = l;
			}
			makeShapes();
		}
	}

	private void makeShapes() {
		for (GLShape shape : shapeList) {
			shape.delete();
		}
		if (floor != null) {
			floor.delete();
		}
		shapeList.clear();
		shapeList.add(new Sphere(24, 32, 0.8f, 1, 1));
		shapeList.add(new Torus(16, 32, 0.25f, 0.6f, 1, 1));
		shapeList.add(new TorusKnot(2, 3, 0.5f, 0.15f, 0, 12, 128, true, 1, 1));
		shapeList.add(new StellaOctangula(1.0f));
		shapeList.add(new Triangle(1.0f));
		shapeList.add(new WTriangle(1.0f, 0.2f, true));
		shapeList.add(new Rectangle(1.5f));
		for (GLShape shape : shapeList) {
			shape.isVisible = (shape instanceof TorusKnot);
			shape.translateAfter(0f, 0f, SHAPE_HEIGHT);
		}
		floor = new CheckerBoard(0.5f, 8, 8, true);
	}

	private static void setLightColor(Light l, int colorID) {
		l.colorID = colorID;
		System.arraycopy(LIGHT_COLORS[colorID], 0, l.diff, 0, 4);
		System.arraycopy(LIGHT_COLORS[colorID], 0, l.spec, 0, 4);
		System.arraycopy(NO_LIGHT, 0, l.amb, 0, 4);
	}

	/** Vertex colours follow gradMode at the shape's next draw. */
	private static void setGradMode(GLShape shape, int gradMode) {
		if (shape.colorMode == GLShape.GLSHAPE_COLOR_VERTEX) {
			shape.gradMode = gradMode;
			shape.doGradChange = true;
		}
	}

	private void remakeShapes() {
		floor.remake();
		for (GLShape shape : shapeList) {
			shape.remake();
			setGradMode(shape, shape.gradMode);
		}
		isRemake = false;
	}

	//======================================================================
	//	GLSurfaceView.Renderer
	//======================================================================

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glClearColor(0.1f, 0.1f, 0.15f, 1.0f);
		shader.create(R.raw.light_vertex, R.raw.light_fragment, context);
		// The GL context is new, so every buffer is made again; the old ids mean nothing in it.
		floor.deleteVBO();
		for (GLShape shape : shapeList) {
			shape.deleteVBO();
		}
		remakeShapes();
		lightPoint = new GPoint(new float[] {0f, 0f, 0f});
		lightLine = new GLine(new float[] {0f, 0f, 0f, 0f, 0f, -MARKER_LENGTH});
		prevTime = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		Matrix.perspectiveM(projMat, 0, 45.0f, (float) width / height, 0.1f, 100.0f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = SystemClock.uptimeMillis();
		if (prevTime != 0) {
			advance((now - prevTime) / 1000.0f);
		}
		prevTime = now;
		if (isRemake) {
			remakeShapes();
		}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		shader.use(true);
		// The eye looks at the scene's centre from EYE_DISTANCE: T(0, 0, -d) * scene matrix.
		float[] mvMat = scene.viewMat.clone();
		mvMat[14] -= EYE_DISTANCE;
		setLights(mvMat);

		shader.glEnable(GL10.GL_LIGHTING);
		floor.draw(shader, projMat, mvMat, true, false);
		for (GLShape shape : shapeList) {
			if (shape.isVisible) {
				shape.checkVertColorChange();
				shape.draw(shader, projMat, mvMat, true, false);
			}
		}

		// Each enabled light is marked, unlit, in its colour: a point and its spot direction.
		shader.glDisable(GL10.GL_LIGHTING);
		shader.glPointSize(10.0f);
		GLShape[] markers = {lightPoint, lightLine};
		for (int i = 0; i < light.length; i++) {
			if (light[i].isEnable) {
				for (GLShape marker : markers) {
					System.arraycopy(lightMat[i], 0, marker.viewMat, 0, 16);
					marker.setShapeColor4fv(light[i].diff, 0);
					marker.draw(shader, projMat, mvMat, true, false);
				}
			}
		}
		shader.use(false);
	}

	/** Spins and swings the lights by the given seconds at their speeds. */
	private void advance(float sec) {
		for (Light l : light) {
			l.rot[2] = (l.rot[2] + speedSpin * sec) % 360.0f;
			l.arc[0] = (l.arc[0] + speedSwing * sec) % 360.0f;
		}
	}

	/**
	 * Places each light and aims its spot: alignment 1 aims at the centre of the floor, 0 straight
	 * down and -1 as far away from the axis; the swing turns the spot about that aim. Position and
	 * direction go to the shader in eye space, as glLightfv takes them.
	 */
	private void setLights(float[] mvMat) {
		float[] eye = new float[4];
		float[] dir = new float[4];
		for (int i = 0; i < light.length; i++) {
			Light l = light[i];
			int id = GL10.GL_LIGHT0 + i;
			float tilt = lightAlignment * (float) Math.toDegrees(Math.atan2(l.rad, l.trans[2]))
					+ l.swing[0] * (float) Math.sin(Math.toRadians(l.arc[0]));
			float[] m = lightMat[i];
			Matrix.setRotateM(m, 0, l.rot[2], 0f, 0f, 1f);
			Matrix.translateM(m, 0, l.rad, 0f, l.trans[2]);
			Matrix.rotateM(m, 0, tilt, 0f, 1f, 0f);
			Matrix.multiplyMV(l.pos, 0, m, 0, ORIGIN, 0);
			Matrix.multiplyMV(dir, 0, m, 0, DOWN, 0);
			System.arraycopy(dir, 0, l.spotDir, 0, 3);

			Matrix.multiplyMV(eye, 0, mvMat, 0, l.pos, 0);
			shader.glLightfv(id, GL10.GL_POSITION, eye, 0);
			Matrix.multiplyMV(eye, 0, mvMat, 0, dir, 0);
			shader.glLightfv(id, GL10.GL_SPOT_DIRECTION, eye, 0);
			shader.glLightfv(id, GL10.GL_AMBIENT, l.isEnable ? l.amb : NO_LIGHT, 0);
			shader.glLightfv(id, GL10.GL_DIFFUSE, l.isEnable ? l.diff : NO_LIGHT, 0);
			shader.glLightfv(id, GL10.GL_SPECULAR, l.isEnable ? l.spec : NO_LIGHT, 0);
			shader.glLightf(id, GL10.GL_SPOT_EXPONENT, l.spotExp);
			shader.glLightf(id, GL10.GL_SPOT_CUTOFF, l.spotCutoff);
			shader.glLightf(id, GL10.GL_CONSTANT_ATTENUATION, l.atten[0]);
			shader.glLightf(id, GL10.GL_LINEAR_ATTENUATION, l.atten[1]);
			shader.glLightf(id, GL10.GL_QUADRATIC_ATTENUATION, l.atten[2]);
		}
		shader.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, SHININESS);
		shader.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, AMBIENT_MODEL, 0);
	}

	//======================================================================
	//	View
	//======================================================================

	public void rotateAfter(float x, float y, float z) { scene.rotateAfter(x, y, z); }
	public void translateAfter(float x, float y, float z) { scene.translateAfter(x, y, z); }

	/** An oblique view from above the front. */
	public void initView() {
		scene.init();
		scene.rotateAfter(0f, 0f, -30f);
		scene.rotateAfter(-60f, 0f, 0f);
	}
	public void topView() { scene.init(); }
	public void frontView() {
		scene.init();
		scene.rotateAfter(-90f, 0f, 0f);
	}

	//======================================================================
	//	Seek-bar parameters
	//======================================================================

	public float getLightAlignment() { return lightAlignment; }
	public void setLightAlignment(float val) { lightAlignment = val; }
	public float getSpotCutoff() { return light[0].spotCutoff; }
	public void setSpotCutoff(float val) { for (Light l : light) l.spotCutoff = val; }
	public float getSpotExp() { return light[0].spotExp; }
	public void setSpotExp(float val) { for (Light l : light) l.spotExp = val; }
	public float getSpeedSwing() { return speedSwing; }
	public void setSpeedSwing(float val) { speedSwing = val; }
	public float getSpeedSpin() { return speedSpin; }
	public void setSpeedSpin(float val) { speedSpin = val; }

	//======================================================================
	//	Options
	//======================================================================

	/** The rows of the option dialog under the key "setting", see OptionDialog.setContents. */
	public Bundle getOption() {
		ArrayList<Object> list = seekBarRow(ALIGNMENT, -1.0f, 1.0f, getLightAlignment());
		list.addAll(seekBarRow(CUTOFF, 0.0f, 90.0f, getSpotCutoff()));
		list.addAll(seekBarRow(EXPONENT, 0.0f, 128.0f, getSpotExp()));
		list.addAll(seekBarRow(SWING_SPEED, 0.0f, 200.0f, getSpeedSwing()));
		list.addAll(seekBarRow(SPIN_SPEED, 0.0f, 100.0f, getSpeedSpin()));
		for (int i = 0; i < light.length; i++) {
			list.addAll(OptionDialog.arrayList(
					lightKey(i), light[i].isEnable,
					OptionDialog.SPINNER + " " + lightColorKey(i), LIGHT_COLOR_NAMES,
					lightColorKey(i), light[i].colorID));
		}
		// Every shape shares the vertex colouring and VBO settings, so the first shows them.
		list.addAll(OptionDialog.arrayList(
				PATTERN, floor.getIsPattern(),
				OptionDialog.SPINNER + " " + GRAD_MODE, GRAD_MODE_NAMES,
				GRAD_MODE, shapeList.get(0).gradMode,
				USE_VBO, shapeList.get(0).isUseVBO));
		for (GLShape shape : shapeList) {
			ArrayList<Object> option = shape.getOption();
			if (option != null) {
				list.addAll(option);
			}
		}
		return OptionDialog.bundle("setting", list);
	}

	/** Applies the values that the option dialog returns; call it on the GL thread. */
	public void setOption(Bundle b) {
		setLightAlignment(b.getFloat(ALIGNMENT));
		setSpotCutoff(b.getFloat(CUTOFF));
		setSpotExp(b.getFloat(EXPONENT));
		setSpeedSwing(b.getFloat(SWING_SPEED));
		setSpeedSpin(b.getFloat(SPIN_SPEED));
		for (int i = 0; i < light.length; i++) {
			light[i].isEnable = b.getBoolean(lightKey(i));
			setLightColor(light[i], b.getInt(lightColorKey(i)));
		}
		floor.setIsPattern(b.getBoolean(PATTERN));
		floor.isUseVBO = b.getBoolean(USE_VBO);
		for (GLShape shape : shapeList) {
			shape.setOption(b);
			shape.isUseVBO = floor.isUseVBO;
			setGradMode(shape, b.getInt(GRAD_MODE));
		}
	}

	/** A seek-bar row of the option dialog: its range, then its title and value. */
	private static ArrayList<Object> seekBarRow(String key, float min, float max, float value) {
		return OptionDialog.arrayList(OptionDialog.SEEKBAR_MIN + key, min, OptionDialog.SEEKBAR_MAX + key, max,
				key, value);
	}

	private static String lightKey(int i) { return "Light " + (i + 1); }
	private static String lightColorKey(int i) { return "Light " + (i + 1) + " color"; }

	//======================================================================
	//	State
	//======================================================================

	/**
	 * Writes the scene matrix, the parameters, the lights and every shape into outState, or into
	 * the renderer's kept copy when outState is null.
	 */
	public void saveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = keptState = new Bundle();
		}
		Parcel p = Parcel.obtain();
		p.writeFloatArray(scene.viewMat);
		p.writeFloat(lightAlignment);
		p.writeFloat(speedSwing);
		p.writeFloat(speedSpin);
		for (Light l : light) {
			l.writeToParcel(p, 0);
		}
		floor.writeToParcel(p, 0);
		for (GLShape shape : shapeList) {
			shape.writeToParcel(p, 0);
		}
		outState.putByteArray(STATE_KEY, p.marshall());
		p.recycle();
	}

	/**
	 * Reads back what saveInstanceState wrote into the same objects; null takes the kept copy and
	 * changes nothing when there is none. The shapes are rebuilt at the next frame, on the GL
	 * thread.
	 */
	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = keptState;
		}
		if (savedInstanceState == null) {
			return;
		}
		byte[] data = savedInstanceState.getByteArray(STATE_KEY);
		Parcel p = Parcel.obtain();
		p.unmarshall(data, 0, data.length);
		p.setDataPosition(0);
		p.readFloatArray(scene.viewMat);
		lightAlignment = p.readFloat();
		speedSwing = p.readFloat();
		speedSpin = p.readFloat();
		for (Light l : light) {
			l.readFromParcel(p);
		}
		floor.readFromParcel(p);
		for (GLShape shape : shapeList) {
			shape.readFromParcel(p);
		}
		p.recycle();
		isRemake = true;
	}
}
