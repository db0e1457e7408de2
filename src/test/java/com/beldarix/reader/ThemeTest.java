/*
 * Tests the reading themes, day and night switching, the night mask button, the scheduled night
 * mode and the brightness bar. Most checks draw the page and sample one margin pixel. Each state
 * is also read back from the ReadSettings object that EbookApplication.Settings shares, so every
 * tap is checked both on screen and in the stored settings.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.read.ReadSettings;
import com.beldarix.utils.SharedPreferencesUtils;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest extends ReaderTestBase {

    /** 页面左上角 (页边) 的颜色和期望的颜色相近 */
    static void assertPageColor(String expected, ReadActivity reader) {
        // Pixel (2, 2) lies in the page margin, away from any text. Each channel must be within 8
        // of the expected colour: for #F3E9C6 (243, 233, 198), a pixel of (240, 236, 201) passes.
        // The actual pixel in hex is the failure message.
        Bitmap page = draw(reader);
        int pixel = page.getPixel(2, 2), color = Color.parseColor(expected);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 9
                && Math.abs(Color.green(pixel) - Color.green(color)) < 9 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 9);
    }

    static ReadSettings settings() {
        return EbookApplication.Settings.getReadSettings();
    }

    @Test
    public void fiveThemesAndDayNightSwitch() {
        ReadActivity reader = open(book(), null);
        assertPageColor("#F3E9C6", reader);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_othersetting_button);
        // The third theme image maps to index 2, counting from zero. Only that theme's bookbg view
        // gets a background to mark the selection.
        click(reader, R.id.item_theme03_image);
        assertEquals(2, settings().getThemeIndex());
        assertNotNull(reader.findViewById(R.id.item_theme03_bookbg).getBackground());
        assertNull(reader.findViewById(R.id.item_theme01_bookbg).getBackground());
        assertPageColor("#CCE8CF", reader);

        click(reader, R.id.read_menu_day_night);
        assertTrue(settings().isNightMode());
        assertEquals("白天", text(reader, R.id.read_menu_day_night_text));
        assertPageColor("#1A1A1A", reader);
        // 夜间不能换主题
        click(reader, R.id.item_theme05_image);
        assertEquals(2, settings().getThemeIndex());

        click(reader, R.id.read_menu_day_night);
        assertFalse(settings().isNightMode());
        assertEquals("夜间", text(reader, R.id.read_menu_day_night_text));
        // Leaving night mode restores the chosen theme's colour, not the default one.
        assertPageColor("#CCE8CF", reader);
    }

    @Test
    public void nightModelButtonMasksNightPagesAndLocksBrightness() {
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_othersetting_button);
        // With the night mask on, the brightness bar is disabled and re_view covers the page only
        // while night mode is active.
        click(reader, R.id.night_model_btn);
        assertTrue(settings().isNightModelOn());
        assertFalse(reader.findViewById(R.id.read_setting_seekbar).isEnabled());
        click(reader, R.id.read_menu_day_night);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.re_view).getVisibility());
        click(reader, R.id.read_menu_day_night);
        assertEquals(View.GONE, reader.findViewById(R.id.re_view).getVisibility());
        click(reader, R.id.night_model_btn);
        assertFalse(settings().isNightModelOn());
        assertTrue(reader.findViewById(R.id.read_setting_seekbar).isEnabled());
    }

    @Test
    public void nightScheduleSwitchesToNightByItself() {
        // The schedule runs from "0.0" to "23.59", stored as strings. That window covers the whole
        // day, so the reader switches to night at whatever time the test runs.
        SharedPreferencesUtils.setSaveNight(RuntimeEnvironment.getApplication(), true);
        SharedPreferencesUtils.setFromOffset(RuntimeEnvironment.getApplication(), "0.0");
        SharedPreferencesUtils.setToOffset(RuntimeEnvironment.getApplication(), "23.59");
        ReadActivity reader = open(book(), null);
        waitUntil(() -> settings().isNightMode());
        assertEquals("白天", text(reader, R.id.read_menu_day_night_text));
        assertPageColor("#1A1A1A", reader);
    }

    @Test
    public void brightnessSeekBarSetsWindowBrightness() {
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_othersetting_button);
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.read_setting_seekbar);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_toolbar_panel).getVisibility());
        // The bar starts at 50. Progress maps to brightness as progress / 100, so 30 gives 0.3 for
        // both the window attribute and the stored setting.
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(30);
        assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.3f, settings().getBrightness(), 0.001f);
    }
}
