package mie_u.mach.robot.ogllight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void registerMusic() {
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://mie_u.mach.robot.ogllight/" + R.raw.blauen_donau),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertTrue(((ToggleButton) activity.findViewById(R.id.button_alignment)).isChecked());
        assertEquals(75, bar.getProgress());
    }
}
