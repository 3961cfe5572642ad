package com.mellador.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextPaint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexIsPaddedAndABomIsDroppedAndReadAsUtf8() throws Exception {
        assertEquals("0AFF00", NetworkUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0}));
        File file = File.createTempFile("bom", ".txt");
        FileOutputStream os = new FileOutputStream(file);
        os.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9});
        os.close();
        assertEquals("a\u00e9", NetworkUtils.readTextFile(file.getPath()));
        file.delete();
    }

    @Test
    public void actionsMatchExactlyAndNullNeverMatches() {
        IntentActionMatcher m = IntentActionMatcher.getInstance();
        assertTrue(m.isMainAction(new Intent(Intent.ACTION_MAIN)) && m.isView(new Intent(Intent.ACTION_VIEW)));
        assertFalse(m.isMainAction(null) || m.isMainAction(new Intent()) || m.isView(new Intent(Intent.ACTION_MAIN)));
        assertFalse(IntentActionMatcher.hasAction(new Intent("")) || IntentActionMatcher.hasAction(null));
    }

    @Test
    public void storageRoundTripsEachType() {
        SdkStorage.putString("s", "v");
        SdkStorage.putLong("l", 1L << 40);
        SdkStorage.putFloat("f", 1.5f);
        SdkStorage.putInt("i", 7);
        SdkStorage.putBoolean("b", true);
        assertEquals("v " + (1L << 40) + " 1.5 7 true", SdkStorage.getString("s", null) + " " + SdkStorage.getLong("l", 0)
                + " " + SdkStorage.getFloat("f", 0) + " " + SdkStorage.getInt("i", 0) + " " + SdkStorage.getBoolean("b", false));
    }

    @Test
    public void spanUsesItsColourOrTheLinkColourAndHighlightsWhileLoading() {
        TextPaint ds = new TextPaint();
        ds.linkColor = 0xFF0000FF;
        ColoredClickableSpan custom = new ColoredClickableSpan(0xFF00FF00, 0xFFFF0000, true) {
            @Override
            public void onClick(View view) {
            }
        };
        custom.setLoading(true);
        custom.updateDrawState(ds);
        assertEquals(0xFFFF0000 + " " + 0xFF00FF00 + " true", ds.getColor() + " " + ds.bgColor + " " + ds.isUnderlineText());
        new ColoredClickableSpan(0xFF00FF00) {
            @Override
            public void onClick(View view) {
            }
        }.updateDrawState(ds);
        assertEquals(0xFF0000FF + " 0", ds.getColor() + " " + ds.bgColor);
    }
}
