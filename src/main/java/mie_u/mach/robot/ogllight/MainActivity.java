/*
 * Hosts an OpenGL lighting scene in a GLTouchView and lets the user tune its light and motion
 * settings from one seek bar, five toggle buttons and an action-bar menu. Each toggle button picks
 * which renderer parameter the seek bar shows and edits. The seek bar maps its integer progress
 * linearly onto that parameter's float range, in both directions. Looping background music follows
 * the activity lifecycle, and the on/off choice is stored in the activity's private preferences.
 * Work that changes the scene is queued on the GL thread, and seek-bar refreshes are posted back
 * to the UI thread.
 */
package mie_u.mach.robot.ogllight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import mie_u.mach.robot.ogl.GLTouchView;
import mie_u.mach.robot.shape.GLShape;

public class MainActivity extends ActionBarActivity {

    private static final String TAG = "OGLLight";

    private GLTouchView glView;

    /**
     * Created once by initSound and reused across pause and resume cycles; it is released and set
     * to null only in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Mirrors the checked state of the BGM menu item; written to preferences under "isSoundOn" in
     * onPause and read back in onCreate and onResume.
     */
    public boolean isSoundOn = true;
    private Menu menu;

    private SeekBar seekBar;

    /**
     * Holds the view id of the selected toggle button, and so also selects which renderer
     * parameter the seek bar edits; it is kept across recreation under the "seekBarMode" key.
     */
    private int seekBarMode = R.id.button_alignment;
    /**
     * setSeekBarMode sets seekBarMin and seekBarMax for the current parameter, and seekBarProgress
     * reads them to turn progress back into a value, so a mode must be set before the user can
     * drag.
     */
    private float seekBarMin;
    private float seekBarMax;

    private ToggleButton button[];
    /**
     * Index i of the button array holds the view whose id is buttonid[i].
     */
    private int buttonid[] = {
            R.id.button_alignment,
            R.id.button_cutoff,
            R.id.button_decay,
            R.id.button_swing_speed,
            R.id.button_spin_speed,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  //ステータスバーを消す

        // サウンドの生成
        initSound(getApplicationContext(), false);

        // Reads the sound preference before the options menu exists, so that onCreateOptionsMenu
        // can check the BGM item to match it.
        resumeSetting();

        setContentView(R.layout.activity_main);

        // 描画領域を設定
        glView = (GLTouchView) findViewById(R.id.glView);
        glView.requestFocus();
        glView.setFocusableInTouchMode(true);

        // シークバーを取得
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setSeekBarMode's own setProgress call also fires this listener; without the
                // fromUser test, the rounded progress would be written back into the renderer and
                // slightly change the value just shown.
                if (fromUser) {
                    seekBarProgress(progress);
                }
            }
        });

        // ボタンを取得
        button = new ToggleButton[buttonid.length];
        for (int i = 0; i < buttonid.length; i++) {
            button[i] = (ToggleButton)findViewById(buttonid[i]);
            button[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener per button; the clicked view's id becomes the new seek-bar
                    // mode.
                    setSeekBarMode(v.getId());
                }
            });
        }

        // Restores the renderer state before setSeekBarMode reads it, so the bar starts at the
        // restored value.
        glView.restoreInstanceState(savedInstanceState);
        setSeekBarMode(seekBarMode);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        setCheckBox();
        return true;
    }

    private void setCheckBox() {
        MenuItem item = menu.findItem(R.id.action_bgm);
        if (item != null) {
            item.setChecked(isSoundOn);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new:      onNew(); break;
            case R.id.action_object:   onObject(); break;
            case R.id.action_view:     onView(); break;
            case R.id.action_option:   onOption(); break;
            case R.id.action_bgm:      {
                                          // Android does not toggle checkable action items by
                                          // itself, so the code flips the check mark here and
                                          // takes the new state as the sound setting.
                                          item.setChecked(!item.isChecked());
                                          isSoundOn = item.isChecked();
                                          if (mediaPlayer != null) {
                                              if (isSoundOn) {
                                                  mediaPlayer.start();
                                              } else {
                                                  mediaPlayer.pause();
                                              }
                                          }
                                          break;
                                       }
            case R.id.action_about:    onAbout(); break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        glView.onResume();
        glView.restoreInstanceState(null);

        // The bar is refreshed on resume because the renderer values it shows may have changed
        // while the activity was paused.
        setSeekBarMode(seekBarMode);

        isSoundOn = getPreferences(MODE_PRIVATE).getBoolean("isSoundOn", isSoundOn);
        // initSound reuses the existing player and starts it only when the stored preference says
        // sound is on.
        initSound(getApplicationContext(), isSoundOn);
    }

    @Override
    protected void onPause() {
        super.onPause();

        glView.onPause();
        glView.saveInstanceState(null);

        // commit writes the preference before onPause returns, so a later onCreate or onResume
        // reads the current choice.
        getPreferences(MODE_PRIVATE).edit().putBoolean("isSoundOn", isSoundOn).commit();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }


    private void resumeSetting() {
        isSoundOn = getPreferences(MODE_PRIVATE).getBoolean("isSoundOn", isSoundOn);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        glView.saveInstanceState(outState);
        outState.putInt("seekBarMode", seekBarMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        glView.restoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is missing; no case in setSeekBarMode matches 0, so the
        // bar gets range 0..1 and value 0, and no button is checked.
        seekBarMode = savedInstanceState.getInt("seekBarMode");
        setSeekBarMode(seekBarMode);
    }


    private void onNew() {

        // init runs on the GL thread; setSeekBarModeUI then posts the seek-bar refresh back to the
        // UI thread, because the reset can change the values the bar shows.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glView.init(true);
                setSeekBarModeUI(); // UIスレッドで更新
            }
        });

    }

    private void onObject() {
        final int n = glView.renderer.shapeList.size();

        // One-element arrays let the anonymous dialog listeners write the current choice.
        final int[] selected = new int[1];
        final String[] strItem = new String[n + 1];

        strItem[0] = getResources().getString(R.string.none);
        for (int i = 0; i < n; i++) {
            GLShape shape = glView.renderer.shapeList.get(i);
            // Item 0 is "none", so shape i sits at item i+1. The last visible shape wins, and if
            // none is visible item 0 stays selected. Example: shapes A, B, C with only B visible
            // give items [none, A, B, C] and preselect 2.
            if (shape.isVisible) {
                selected[0] = i + 1;
            }

            strItem[i + 1] = shape.name;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.object)
                .setSingleChoiceItems(strItem, selected[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                }
                )
                .setPositiveButton(getResources().getString(R.string.ok),    //OKを押したときの処理
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                for (int i = 0; i < n; i++) {
                                    GLShape shape = glView.renderer.shapeList.get(i);
                                    // OK leaves at most the chosen shape visible; choosing "none"
                                    // (0) hides every shape.
                                    shape.isVisible = (selected[0] == i+1);
                                }
                                glView.requestRender();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel), //Cancelを押したときの処理
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .show();
    }

    private void onView() {
        // selected[0] starts at 0, so the first entry of R.array.view is preselected every time;
        // on OK, indices 0, 1 and 2 call initView, topView and frontView.
        final int[] selected = new int[1];
        new AlertDialog.Builder(this)
                .setTitle(R.string.view)
                .setSingleChoiceItems(
                        //表示するViewを配列でしているしています。
                        //今回は配列をstrings.xmlに記述して配列を持ってきました。
                        R.array.view,
                        //selected[0]を初期値として設定
                        selected[0],
                        //リスナーを設定
                        new DialogInterface.OnClickListener() {
                            //which（選択された）の値をselected[0]に設定
                            public void onClick(DialogInterface dialog, int which) {
                                selected[0] = which;
                            }
                        }
                )
                .setPositiveButton(getResources().getString(R.string.ok),    //OKを押したときの処理
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (selected[0]) {
                                    case 0: glView.renderer.initView();  break;
                                    case 1: glView.renderer.topView();   break;
                                    case 2: glView.renderer.frontView(); break;
                                }
                                glView.requestRender();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel), //Cancelを押したときの処理
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .show();
    }

    private void onOption() {
        OptionDialog dialog = new OptionDialog(this);

        Bundle b = glView.renderer.getOption();
        // setLeftCheckBox must come before setContents, because setContents decides the check-box
        // layout while it builds the rows.
        dialog
                .setTitle(R.string.option)
                .setLeftCheckBox(false)  // チェックボックスを左側に置かない
                .setContents(b, "setting")
                .setPositiveButton(
                        R.string.ok,
                        new OptionDialog.OnClickListener() {
                            @Override
                            public void onClick(final Bundle bundle) {
                                // 描画スレッドで前処理
                                glView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 設定
                                        glView.renderer.setOption(bundle);
                                        // 再描画
                                        glView.requestRender();
                                        // UIを変更するためにUIスレッドを使用
                                        setSeekBarModeUI();
                                    }
                                });
                            }
                        }
                )
                .setNegativeButton(
                        R.string.cancel,
                        new OptionDialog.OnClickListener() {
                            @Override
                            public void onClick(Bundle bundle) {

                            }
                        }
                )
                .show();
    }


    // UIスレッドでシークバーの表示を更新する
    public void setSeekBarModeUI() {
        // Callers such as onNew and onOption run on the GL thread, and views may only be touched
        // on the UI thread, so the refresh is posted through glView.
        glView.post(
            new Runnable() {
                @Override
                public void run() {
                    setSeekBarMode(seekBarMode);
                }
            }
        );
    }

    /**
     * Loads the chosen parameter's current value and range, moves the bar to match, and checks
     * only the matching button. Ranges: alignment -1..1, cutoff 0..90, decay 0..128, swing speed
     * 0..200, spin speed 0..100; any other id keeps 0..1 with value 0.
     */
    private void setSeekBarMode(int id) {
        seekBarMode = id;
        float val = 0.0f;
        seekBarMin = 0.0f;
        seekBarMax = 1.0f;
        switch (seekBarMode) {
            case R.id.button_alignment:
                val = glView.renderer.getLightAlignment();
                seekBarMin = -1.00f;
                seekBarMax = 1.00f;
                break;
            case R.id.button_cutoff:
                val = glView.renderer.getSpotCutoff();
                seekBarMax = 90.0f;
                break;
            case R.id.button_decay:
                val = glView.renderer.getSpotExp();
                seekBarMax = 128.0f;
                break;
            case R.id.button_swing_speed:
                val = glView.renderer.getSpeedSwing();
                seekBarMax = 200.0f;
                break;
            case R.id.button_spin_speed:
                val = glView.renderer.getSpeedSpin();
                seekBarMax = 100.0f;
                break;
        }
        // Linear map from value to progress, rounded. Example with a bar max of 100: alignment 0.5
        // gives (0.5+1)/2*100 = 75.
        val = (val - seekBarMin) / (seekBarMax - seekBarMin) * seekBar.getMax();
        seekBar.setProgress((int)(val + 0.5));

        // Gives the toggle buttons radio-button behaviour: only the button whose id equals the
        // mode stays checked.
        for (int i = 0; i < button.length; i++) {
            button[i].setChecked(button[i].getId() == id);
        }
    }
    private void seekBarProgress(int progress) {
        // Inverse of the map in setSeekBarMode. Example with a bar max of 100: alignment progress
        // 75 gives 2*75/100-1 = 0.5.
        float val = (seekBarMax - seekBarMin) * progress / seekBar.getMax() + seekBarMin;
        switch (seekBarMode) {
            case R.id.button_alignment:
                glView.renderer.setLightAlignment(val);
                break;
            case R.id.button_cutoff:
                glView.renderer.setSpotCutoff(val);
                break;
            case R.id.button_decay:
                glView.renderer.setSpotExp(val);
                break;
            case R.id.button_swing_speed:
                glView.renderer.setSpeedSwing(val);
                break;
            case R.id.button_spin_speed:
                glView.renderer.setSpeedSpin(val);
                break;
        }

        glView.requestRender();
    }



    private void onAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getResources().getString(R.string.action_about))
                .setMessage(R.string.about)
                .setNegativeButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .show();
    }


    // サウンドの生成
    private void initSound(Context context, boolean isPlay) {
        if (mediaPlayer == null) {
            // Looping is set once, at creation; pause and start later resume the same track.
            mediaPlayer = MediaPlayer.create(context, R.raw.blauen_donau);
            mediaPlayer.setLooping(true);
        }
        if (isPlay) {
            mediaPlayer.start();
        }
    }
}
