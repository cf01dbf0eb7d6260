/*
 * Drives MainActivity through Robolectric and checks its menu, seek bar, dialogs, music, touch
 * handling and saved state against the GLRenderer that its GL view holds. Each test starts from
 * setUp, which registers the music resource with ShadowMediaPlayer and launches a fresh activity.
 * start(...) then fetches the GL view, its renderer and the seek bar, and the helpers below act on
 * those. Menu items and dialog buttons idle the main looper so their handlers finish before the
 * asserts. Where a test expects the GL thread to have run queued work, it calls syncGlThread
 * first. The private fields mediaPlayer and scene are read by reflection.
 */
package mie_u.mach.robot.ogllight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mie_u.mach.robot.ogl.GLRenderer;
import mie_u.mach.robot.ogl.GLTouchView;
import mie_u.mach.robot.shape.GLShape;
import mie_u.mach.robot.shape.Torus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the app does, driven through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tolerance for float comparisons of matrices, light parameters and shape parameters.
     */
    private static final float EPS = 1e-4f;

    /**
     * Replaced by each call to start, so a test that restarts the activity drives the new one from
     * then on.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GLTouchView glView;
    private GLRenderer renderer;
    private SeekBar seekBar;
    /**
     * Down time of the current gesture, put into every MotionEvent that touch and fingers build;
     * tests set it anew before each ACTION_DOWN so all events of one gesture share it.
     */
    private long downTime;

    /**
     * The MediaInfo registered here describes a 1000 ms clip with no preparation delay.
     */
    @Before
    public void setUp() {
        // Robolectric's MediaPlayer plays only what is registered with it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                        + "/" + R.raw.blauen_donau),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(null);
    }

    /**
     * setup() runs the activity up to resumed and visible; setup(bundle) does the same while
     * handing it the saved state, which is how restarts after rotation are simulated.
     */
    private void start(Bundle savedInstanceState) {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller = savedInstanceState == null ? controller.setup() : controller.setup(savedInstanceState);
        activity = controller.get();
        glView = (GLTouchView) activity.findViewById(R.id.glView);
        // The renderer is reached through the view's field, so tests can change it directly and
        // bypass the UI.
        renderer = glView.renderer;
        seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
    }

    /**
     * The menu is taken from the toolbar that serves as the action bar, since that is where the
     * activity inflated it.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Calls the handler directly instead of clicking, then idles the main looper so any dialog it
     * shows is created before dialog() looks for it.
     */
    private void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the GL thread has run what was queued, then runs what it posted back. */
    private void syncGlThread() throws InterruptedException {
        // The GL thread runs queued events in order, so when this latch opens, everything queued
        // before it has run.
        CountDownLatch latch = new CountDownLatch(1);
        glView.queueEvent(latch::countDown);
        // Fails the test instead of hanging if the GL thread never gets to the event.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Runs whatever the GL thread posted back to the main thread, such as updating the seek
        // bar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() throws Exception {
        // mediaPlayer is private, so it is read by reflection to check play and loop state.
        Field field = MainActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    private boolean isChecked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Calls the listener as a user drag would, with fromUser true; the bar's own progress is not
     * moved by this.
     */
    private void drag(int progress) {
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling afterwards lets the dialog's click handler and its dismissal finish.
     */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The README's start command runs this test alone.
    @Test
    public void start() throws Exception {
        Menu menu = menu();
        int[] ids = {R.id.action_new, R.id.action_object, R.id.action_view, R.id.action_option,
                R.id.action_bgm, R.id.action_about};
        // The menu holds exactly these six items, each with a title.
        assertEquals(ids.length, menu.size());
        for (int id : ids) {
            assertNotNull(menu.findItem(id).getTitle());
        }
        // The music item is a checkable toggle and starts checked, matching the player playing and
        // looping below.
        assertTrue(menu.findItem(R.id.action_bgm).isCheckable());
        assertTrue(menu.findItem(R.id.action_bgm).isChecked());

        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotNull(glView);
        assertTrue(isChecked(R.id.button_alignment));
        assertFalse(isChecked(R.id.button_cutoff));
        // The bar maps alignment -1..1 onto 0..max, so the default 0.5 sits at (0.5 + 1) / 2 =
        // 0.75 of the bar.
        assertEquals(Math.round((renderer.getLightAlignment() + 1) / 2 * seekBar.getMax()), seekBar.getProgress());
        assertTrue(player().isPlaying());
        assertTrue(player().isLooping());
    }

    // Each button gives the bar its parameter, and dragging writes the mapped value.
    @Test
    public void editLightParameter() {
        int[] buttons = {R.id.button_alignment, R.id.button_cutoff, R.id.button_decay,
                R.id.button_swing_speed, R.id.button_spin_speed};
        float[] min = {-1, 0, 0, 0, 0};
        float[] max = {1, 90, 128, 200, 100};
        // The five buttons act as a radio group: after each click only that button is checked.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            for (int id : buttons) {
                assertEquals(id == buttons[i], isChecked(id));
            }
            drag(seekBar.getMax() / 4);
            float[] values = {renderer.getLightAlignment(), renderer.getSpotCutoff(), renderer.getSpotExp(),
                    renderer.getSpeedSwing(), renderer.getSpeedSpin()};
            // A drag to a quarter of the bar gives min + (max - min) / 4; for example cutoff 0..90
            // gives 22.5 and alignment -1..1 gives -0.5.
            assertEquals(min[i] + (max[i] - min[i]) / 4, values[i], EPS);
        }
        // The bar shows a value set elsewhere when its button is chosen again.
        renderer.setSpotCutoff(45);
        click(R.id.button_cutoff);
        // Cutoff 45 over 0..90 is half the bar, so choosing the button again reads the renderer's
        // current value.
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
    }

    @Test
    public void newResetsTheRenderer() throws Exception {
        float[] initialView = viewMatrix();
        click(R.id.button_cutoff);
        // A full drag sets the cutoff to 90, so the reset below is visible.
        drag(seekBar.getMax());
        renderer.rotateAfter(30, 0, 0);
        for (GLShape shape : renderer.shapeList) {
            shape.isVisible = true;
        }
        // New is processed on the GL thread, so the asserts wait for it to finish.
        select(R.id.action_new);
        syncGlThread();

        assertEquals(30, renderer.getSpotCutoff(), EPS);
        // The default cutoff 30 over 0..90 puts the bar at a third of its range.
        assertEquals(Math.round(30f / 90 * seekBar.getMax()), seekBar.getProgress());
        assertArrayEquals(initialView, viewMatrix(), EPS);
        int visible = 0;
        for (GLShape shape : renderer.shapeList) {
            visible += shape.isVisible ? 1 : 0;
        }
        // All shapes were made visible above; after New only one is shown again, as at start.
        assertEquals(1, visible);
    }

    private float[] viewMatrix() throws Exception {
        Field field = GLRenderer.class.getDeclaredField("scene");
        field.setAccessible(true);
        // Cloned so that later changes to the scene do not alter the snapshot.
        return ((GLShape) field.get(renderer)).viewMat.clone();
    }

    @Test
    public void objectDialogShowsTheChosenShape() {
        int n = renderer.shapeList.size();
        select(R.id.action_object);
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The list has one item more than there are shapes, with "none" first, so item k stands
        // for shape k - 1.
        assertEquals(n + 1, items.length);
        assertEquals(activity.getString(R.string.none), items[0]);
        // The preselected item is the shape currently visible, and its label is that shape's name.
        int visible = dialog.getListView().getCheckedItemPosition();
        assertTrue(renderer.shapeList.get(visible - 1).isVisible);
        assertEquals(renderer.shapeList.get(visible - 1).name, items[visible]);

        // Picking item 1 and pressing OK leaves only the first shape visible.
        shadowOf(dialog).clickOnItem(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < n; i++) {
            assertEquals(i == 0, renderer.shapeList.get(i).isVisible);
        }

        select(R.id.action_object);
        dialog = dialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        // Picking "none" and cancelling leaves the first shape still visible: a cancelled choice
        // is dropped.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(renderer.shapeList.get(0).isVisible);
    }

    @Test
    public void viewDialogSetsTheView() throws Exception {
        float[] initial = viewMatrix();
        float[] top = new float[16];
        Matrix.setIdentityM(top, 0);
        float[] front = new float[16];
        Matrix.setRotateM(front, 0, -90, 1, 0, 0);
        // Index 0 is the oblique start view, 1 the identity (top) view and 2 a -90 degree turn
        // about x (front view).
        float[][] expected = {initial, top, front};
        for (int which = 2; which >= 0; which--) {
            // The scene is turned before each choice, so each check proves that the dialog
            // actually reset the view.
            renderer.rotateAfter(10, 20, 0);
            select(R.id.action_view);
            AlertDialog dialog = dialog();
            assertEquals(3, shadowOf(dialog).getItems().length);
            shadowOf(dialog).clickOnItem(which);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertArrayEquals(expected[which], viewMatrix(), EPS);
        }
    }

    @Test
    public void optionDialogAppliesItsValues() throws Exception {
        select(R.id.action_option);
        AlertDialog dialog = dialog();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.dialogLayout);
        // The first row is the light alignment, over -1..1.
        SeekBar alignment = (SeekBar) rows.getChildAt(0).findViewById(R.id.seekBar);
        // The dialog's first row starts at the same position as the main bar.
        assertEquals(seekBar.getProgress(), alignment.getProgress());
        alignment.setProgress(alignment.getMax());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        syncGlThread();
        assertEquals(1, renderer.getLightAlignment(), EPS);
        // Setting alignment to 1 in the dialog also moves the main bar to its end.
        assertEquals(seekBar.getMax(), seekBar.getProgress());

        // A number box left empty keeps its value.
        select(R.id.action_option);
        dialog = dialog();
        rows = (LinearLayout) dialog.findViewById(R.id.dialogLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals("Torus rad_i")) {
                ((EditText) rows.getChildAt(i).findViewById(R.id.edit)).setText("");
            }
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        syncGlThread();
        // 0.25 is the inner radius the torus was built with, so an empty box changes nothing.
        assertEquals(0.25f, ((Torus) renderer.shapeList.get(1)).params[2], EPS);

        select(R.id.action_option);
        dialog = dialog();
        rows = (LinearLayout) dialog.findViewById(R.id.dialogLayout);
        ((SeekBar) rows.getChildAt(0).findViewById(R.id.seekBar)).setProgress(0);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        syncGlThread();
        // Cancel discards the row moved to 0, and alignment stays at 1.
        assertEquals(1, renderer.getLightAlignment(), EPS);
    }

    @Test
    public void bgmChoiceIsKept() throws Exception {
        MenuItem bgm = menu().findItem(R.id.action_bgm);
        select(R.id.action_bgm);
        assertFalse(bgm.isChecked());
        assertFalse(player().isPlaying());

        // Pause and resume do not restart music that the user switched off.
        controller.pause().resume();
        assertFalse(player().isPlaying());
        controller.pause().stop().destroy();
        // A new activity still starts with music off, so the choice outlives the activity.
        start(null);
        assertFalse(menu().findItem(R.id.action_bgm).isChecked());
        assertFalse(player().isPlaying());

        select(R.id.action_bgm);
        assertTrue(menu().findItem(R.id.action_bgm).isChecked());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aboutNamesTheApp() {
        select(R.id.action_about);
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.action_about), shadowOf(dialog).getTitle());
        // The message must contain the app name; pressing the negative button closes the dialog.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.app_name)));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    private boolean touch(int action, float x, float y, long time) {
        // A single pointer event at (x, y) with no meta state, sharing the gesture's downTime.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        boolean handled = glView.onTouchEvent(e);
        e.recycle();
        return handled;
    }

    /** Sends an event of several fingers, each given as its id, x and y. */
    private void fingers(int action, long time, float... idXY) {
        // Each finger takes three values, so n = idXY.length / 3.
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = (int) idXY[3 * i];
            xy[i] = new MotionEvent.PointerCoords();
            xy[i].x = idXY[3 * i + 1];
            xy[i].y = idXY[3 * i + 2];
        }
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, then device id, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, n, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0);
        glView.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void touchTurnsAndMovesTheScene() throws Exception {
        float[] initial = viewMatrix();
        long t = downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 100, t);
        touch(MotionEvent.ACTION_MOVE, 260, 100, t + 10);
        // A 160-pixel drag to the right turns the scene 90 degrees about the screen's y axis.
        float[] turned = initial.clone();
        float[] rot = new float[16];
        Matrix.setRotateM(rot, 0, 90, 0, 1, 0);
        // The turn is multiplied in front of the view matrix, so it is about the screen's y axis
        // rather than the scene's: 160 pixels give 90 degrees, or 0.5625 degrees per pixel.
        Matrix.multiplyMM(turned, 0, rot, 0, initial, 0);
        assertArrayEquals(turned, viewMatrix(), EPS);
        touch(MotionEvent.ACTION_UP, 260, 100, t + 20);

        // A second finger moves the scene instead: 16 pixels up move it 0.1 up.
        t += 1000;
        downTime = t;
        touch(MotionEvent.ACTION_DOWN, 100, 100, t);
        touch(MotionEvent.ACTION_POINTER_DOWN, 100, 84, t + 10);
        float[] moved = viewMatrix();
        // Element 13 is the y translation of the column-major matrix; 16 pixels up give 0.1, or
        // 1/160 unit per pixel, and element 0 is unchanged, so no turn was made.
        assertEquals(turned[13] + 0.1f, moved[13], EPS);
        assertEquals(turned[0], moved[0], EPS);
        touch(MotionEvent.ACTION_UP, 100, 84, t + 20);

        // Lifting the first of two fingers: the other one goes on moving the scene from where it is.
        t += 1000;
        downTime = t;
        touch(MotionEvent.ACTION_DOWN, 100, 100, t);
        // The pointer index 1, shifted into the action, tells the view that the second finger, id
        // 1, went down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 10, 0, 100, 100, 1, 200, 200);
        // With no index shifted in, the pointer that goes up is index 0, the first finger.
        fingers(MotionEvent.ACTION_POINTER_UP, t + 20, 0, 100, 100, 1, 200, 200);
        fingers(MotionEvent.ACTION_MOVE, t + 30, 1, 200, 184);
        // Only the remaining finger moved, 16 pixels up, so x stays and y grows by 0.1.
        assertEquals(moved[12], viewMatrix()[12], EPS);
        assertEquals(moved[13] + 0.1f, viewMatrix()[13], EPS);
        fingers(MotionEvent.ACTION_UP, t + 40, 1, 200, 184);
        moved = viewMatrix();

        // So does a long press.
        t += 1000;
        downTime = t;
        touch(MotionEvent.ACTION_DOWN, 100, 100, t);
        // Five seconds of idle time pass the long-press timeout before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        touch(MotionEvent.ACTION_MOVE, 116, 100, SystemClock.uptimeMillis());
        // A 16-pixel drag to the right after the long press moves x by 0.1 and does not turn the
        // scene.
        assertEquals(moved[12] + 0.1f, viewMatrix()[12], EPS);
        touch(MotionEvent.ACTION_UP, 116, 100, SystemClock.uptimeMillis());

        // A double tap puts back the view.
        t = downTime = SystemClock.uptimeMillis() + 1000;
        touch(MotionEvent.ACTION_DOWN, 50, 50, t);
        touch(MotionEvent.ACTION_UP, 50, 50, t + 50);
        downTime = t + 150;
        // The second down comes 150 ms after the first; it must be reported handled and must put
        // back the start view.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 50, 50, t + 150));
        assertArrayEquals(initial, viewMatrix(), EPS);

        // The trackball turns it: 2.5 units across make 90 degrees about the y axis.
        MotionEvent ball = MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 2.5f, 0, 0);
        glView.onTrackballEvent(ball);
        assertArrayEquals(turned, viewMatrix(), EPS);
    }

    @Test
    public void stateSurvivesRotationAndPause() throws Exception {
        click(R.id.button_decay);
        // The decay button edits the spot exponent over 0..128, so half the bar is 64.
        drag(seekBar.getMax() / 2);
        renderer.rotateAfter(15, 25, 0);
        renderer.translateAfter(0.5f, 0, 0);
        for (GLShape shape : renderer.shapeList) {
            // Toggling every shape leaves only index 2 hidden, the one visible at start.
            shape.isVisible = !shape.isVisible;
            shape.gradMode = GLShape.GLSHAPE_COLOR_VERTEX_NORM;
        }
        float[] view = viewMatrix();
        float[] torusParams = renderer.shapeList.get(1).params;
        torusParams[2] = 0.3f;
        // Cloned after the change, so the expected values hold even if the array itself is
        // replaced later.
        torusParams = torusParams.clone();

        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // The saved Bundle goes through a Parcel as it would between processes, so only what was
        // really marshalled survives.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        controller.stop().destroy();

        start(restored);
        assertTrue(isChecked(R.id.button_decay));
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
        assertEquals(64, renderer.getSpotExp(), EPS);
        assertArrayEquals(view, viewMatrix(), EPS);
        for (int i = 0; i < renderer.shapeList.size(); i++) {
            GLShape shape = renderer.shapeList.get(i);
            // The restored visibility is the inverse of the start: every shape except index 2.
            assertEquals(i != 2, shape.isVisible);
            assertEquals(GLShape.GLSHAPE_COLOR_VERTEX_NORM, shape.gradMode);
        }
        assertArrayEquals(torusParams, renderer.shapeList.get(1).params, EPS);

        // Pause keeps the scene and resume brings it back.
        controller.pause();
        // Changes made while paused are undone on resume; the exponent, view and bar return to
        // their values at pause time.
        renderer.setSpotExp(0);
        renderer.rotateAfter(40, 0, 0);
        controller.resume();
        assertEquals(64, renderer.getSpotExp(), EPS);
        assertArrayEquals(view, viewMatrix(), EPS);
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
    }
}
