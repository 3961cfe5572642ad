package com.tencent.klevin;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.ad.AdType;
import com.tencent.klevin.ad.AdTypeMapper;
import com.tencent.klevin.db.AdDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KlevinTest {

    @Test
    public void mapsStylesByGroupWithFallbacks() {
        long[] styles = {100, 101, 102, 103, 301, 302, 104, 105, 201, 204, 0, 999, 100 + (1L << 32)};
        String[] want = {"SPLASH_AD NewSplashAD 10001", "SPLASH_AD NewSplashAD 10001",
                "REWARD_AD EncourageAD 10002", "REWARD_AD EncourageAD 10002",
                "REWARD_AD EncourageAD 10005", "REWARD_AD EncourageAD 10005",
                "INTERSTITIAL_AD InterstitialAD 10003", "INTERSTITIAL_AD InterstitialAD 10003",
                "NATIVE_AD NativeAD 10004", "NATIVE_AD NativeAD 10004",
                "NATIVE_EXPRESS_AD TemplateAD 10000", "NATIVE_EXPRESS_AD TemplateAD 10000",
                "SPLASH_AD NewSplashAD 10001"};
        for (int i = 0; i < styles.length; i++) {
            AdType type = AdTypeMapper.getAdType(styles[i]);
            assertEquals(want[i], type + " " + AdTypeMapper.getAdTypeNameForStyle(styles[i]) + " "
                    + AdTypeMapper.getAdTypeCode(styles[i]));
            assertEquals(AdTypeMapper.getAdTypeName(type), AdTypeMapper.getAdTypeNameForStyle(styles[i]));
        }
    }

    @Test
    public void opensThreeTablesRecreatesThemOnVersionChangeAndClearsExpiredCache() {
        AdDatabaseHelper helper = AdDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int version : new int[]{3, 5, 4}) {
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals(4, db.getVersion());
            assertEquals("ad config settings ", tables(db));
            // Throws on the key left from the last pass unless the tables were recreated.
            db.execSQL("INSERT INTO config (key, value) VALUES ('k', 'v')");
            db.setVersion(version);
            helper.close();
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO settings VALUES ('old', 'v', 1), ('new', 'v', ?)", new Object[]{Long.MAX_VALUE});
        helper.initTables();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "settings"));
    }

    private static String tables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(0)).append(' ');
        }
        c.close();
        return names.toString();
    }
}
