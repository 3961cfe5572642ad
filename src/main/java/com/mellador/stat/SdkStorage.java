/*
 * Key-value storage with typed put and get methods, keyed by the string constants below and backed
 * by a private SharedPreferences file named after the app package. Each accessor first asks
 * isSpecialKey. A key it accepts is written through putSpecialValue and read from a RealNameAuth
 * record. That record is stored as Base64 JSON in ra.log under Download/<package>/, through
 * MediaStore on scoped storage and as a plain file otherwise. Saving and loading the record share
 * one lock.
 */
package com.mellador.stat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.mellador.common.bean.RealNameAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SdkStorage {
	
	/**
	 * What gets stored is the string value, not the field name, so changing a value leaves data
	 * saved under the old key unreadable.
	 */
	public static final String userIdentified = "USER_IDENTIFIED";
	public static final String privacyKey = "PRIVACY_KEY";
	public static final String plansCache = "PLANS_CACHE";
	public static final String configCache = "CONFIG_CACHE";
	public static final String requestPermission = "REQUEST_PERMISSION";
	public static final String countTimeDaily = "COUNT_TIME_DAILY";
	public static final String firstPlay = "FIRST_PLAY";
	public static final String countTimeTotal = "COUNT_TIME_TOTAL";
	public static final String realNameAuth = "REAL_NAME_AUTH";
	public static final String authUserName = "AUTH_USER_NAME";
	public static final String firstEnterTips = "FIRST_ENTER_TIPS";
	public static final String monthRecharge = "WONDER_SDK_RECHARGE_MONTHLY";
	public static final String sdkInstall = "WONDER_SDK_INSTALL";

	public static final String userNonageStatus = "USER_NONAGE_STATUS";

	//游戏第一次进入
	public static final String sdkFirstEnterGame = "WONDER_SDK_FIRST_ENTER_GAME";

	public static final String bmsConfigJson = "BMS_CONFIG_JSON";

	/**
	 * Makes saveRealNameAuth and loadRealNameAuth exclusive within this process, so a read of
	 * ra.log cannot overlap a write.
	 */
	private static Object lock = new Object();

	private static void saveRealNameAuth(RealNameAuth bean) {
		synchronized (lock) {
			// Bean => json => Base64
			Gson gson = new Gson();
			String json = gson.toJson(bean);
			// NO_WRAP keeps the Base64 text on a single line; json.getBytes() uses the platform
			// default charset.
			String base64data = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
			// From Android 10 on, unless the app still has legacy external storage, the file is
			// reached through the MediaStore Downloads collection rather than a File path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
				Cursor cursor = GameLauncher.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, "_display_name = 'ra.log'", null, null);
				Uri folderUri = null;
				if (cursor != null) {
					// If several rows are named exactly ra.log, the loop keeps the URI of the last
					// one.
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
						if (name.equals("ra.log")) {
							long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
							folderUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
						}
					}
				}
				// No existing row: a new ra.log entry is inserted under Download/<package>/ and
				// its returned URI is written to.
				if (folderUri == null) {
					ContentValues values = new ContentValues();
					// 文件名
					values.put(MediaStore.Downloads.DISPLAY_NAME, "ra.log");
					values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + GameLauncher.getAppContext().getPackageName() + File.separator);
					ContentResolver resolver = GameLauncher.getAppContext().getContentResolver();
					folderUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
				}
				OutputStream os = null;
				try {
					os = GameLauncher.getAppContext().getContentResolver().openOutputStream(folderUri);
					// A write error is printed and swallowed, so the caller gets no sign that the
					// save failed.
					os.write(base64data.getBytes(), 0, base64data.getBytes().length);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				// 兼容老版本
				String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + GameLauncher.getAppContext().getPackageName() + File.separator;
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String filePath = dirPath + "ra.log";
				File file = new File(filePath);
				FileOutputStream os = null;
				try {
					// FileOutputStream truncates an existing ra.log, so the file holds only the
					// latest record.
					os = new FileOutputStream(file);
					os.write(base64data.getBytes(), 0, base64data.getBytes().length);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private static SharedPreferences getPrefs() {
		// Private preferences file named after the package; every plain put and get reads or
		// writes here.
		return GameLauncher.getAppContext().getSharedPreferences(GameLauncher.getAppContext().getPackageName(), Context.MODE_PRIVATE);
	}

	private static RealNameAuth loadRealNameAuth() {
		synchronized (lock) {
			String base64Data = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
				// LIKE 'ra.log%' also matches longer names that start with ra.log, unlike the
				// exact match used when saving.
				Cursor cursor = GameLauncher.getAppContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, "_display_name like 'ra.log%'", null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
						// Each matching row is read in turn, so base64Data ends up holding the
						// content of the last file read successfully.
						if (name.startsWith("ra.log")) {
							long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
							Uri folderUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
							try {
								InputStream is = GameLauncher.getAppContext().getContentResolver().openInputStream(folderUri);
								BufferedReader reader = new BufferedReader(new InputStreamReader(is));
								StringBuilder stringBuilder = new StringBuilder();
								String line;
								while ( (line = reader.readLine()) != null) {
									// Lines are joined back with '\n', so the text gets a trailing
									// newline even though saving writes a single line.
									stringBuilder.append(line).append('\n');
								}
								base64Data = stringBuilder.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			} else {
				// 兼容老版本
				String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + GameLauncher.getAppContext().getPackageName() + File.separator;
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String filePath = dirPath + "ra.log";
				File file = new File(filePath);
				// A missing file leaves base64Data empty, which produces a default RealNameAuth
				// below.
				if (file.exists()) {
					FileInputStream is = null;
					try {
						is = new FileInputStream(file);
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						StringBuilder stringBuilder = new StringBuilder();
						String line;
						while ( (line = reader.readLine()) != null) {
							stringBuilder.append(line).append('\n');
						}
						base64Data = stringBuilder.toString();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// Empty content or empty decoded JSON gives a new default RealNameAuth. JSON that Gson
			// cannot parse also gives a default one, but an Error thrown while parsing gives null.
			// An exception from Base64.decode is not caught and reaches the caller.
			if (!TextUtils.isEmpty(base64Data)) {
				// Base64 => json => Bean
				String json = new String(Base64.decode(base64Data, Base64.NO_WRAP));
				if (!TextUtils.isEmpty(json))  {
					Gson gson = new Gson();
					try {
						return gson.fromJson(json, RealNameAuth.class);
					} catch (Exception e) {
						return new RealNameAuth();
					} catch (Throwable e) {
						return null;
					}
				} else {
					return new RealNameAuth();
				}
			} else {
				return new RealNameAuth();
			}
		}
	}

	/**
	 * Each put calls commit, which writes to disk on the calling thread before returning; its
	 * boolean result is ignored.
	 */
	public static void putLong(String key, long value) {
		if (isSpecialKey(key)) {
			putSpecialValue(key, value);
		} else {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	public static void putString(String key, String value) {
		if (isSpecialKey(key)) {
			putSpecialValue(key, value);
		} else {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public static void putFloat(String key, float value) {
		if (isSpecialKey(key)) {
			putSpecialValue(key, value);
		} else {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putFloat(key, value);
			editor.commit();
		}
	}

	public static void putInt(String key, int value) {
		if (isSpecialKey(key)) {
			putSpecialValue(key, value);
		} else {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public static void putBoolean(String key, boolean value) {
		if (isSpecialKey(key)) {
			putSpecialValue(key, value);
		} else {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * Loads the whole ra.log record on every call and returns the field for key. Keys not listed
	 * in the switch, such as privacyKey, fall back to defaultValue after the file has still been
	 * read.
	 */
	private static Object getCachedValue(String key, Object defaultValue) {
		RealNameAuth auth = loadRealNameAuth();
		switch (key) {
			case SdkStorage.userIdentified:
				return auth.userIdentified;
			case SdkStorage.firstEnterTips:
				return auth.firstEntryTips;
			case SdkStorage.countTimeDaily:
				return auth.countTimeDaily;
			case SdkStorage.countTimeTotal:
				return auth.countTimeTotal;
			case SdkStorage.realNameAuth:
				return auth.realNameAuth;
			case SdkStorage.authUserName:
				return auth.authUserName;
			case SdkStorage.monthRecharge:
				return auth.monthRecharge;
		}
		return defaultValue;
	}

	/**
	 * In the special branch the record field is cast to the return type, so a field of another
	 * type throws ClassCastException. The boolean, long, float and int getters also unbox it, so a
	 * null field throws NullPointerException.
	 */
	public static String getString(String key, String defaultValue) {
		if (isSpecialKey(key)) {
			Object value = getCachedValue(key, defaultValue);
			return (String) value;
		} else {
			return getPrefs().getString(key, defaultValue);
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		if (isSpecialKey(key)) {
			Object value = getCachedValue(key, defaultValue);
			return (Boolean) value;
		} else {
			return getPrefs().getBoolean(key, defaultValue);
		}
	}

	public static long getLong(String key, long defaultValue) {
		if (isSpecialKey(key)) {
			Object value = getCachedValue(key, defaultValue);
			return (Long) value;
		} else {
			// SharedPreferences throws ClassCastException if the key was saved with another type,
			// for example written by putInt and read with getLong.
			return getPrefs().getLong(key, defaultValue);
		}
	}

	public static float getFloat(String key, float defaultValue) {
		if (isSpecialKey(key)) {
			Object value = getCachedValue(key, defaultValue);
			return (Float) value;
		} else {
			return getPrefs().getFloat(key, defaultValue);
		}
	}

	public static int getInt(String key, int defaultValue) {
		if (isSpecialKey(key)) {
			Object value = getCachedValue(key, defaultValue);
			return (Integer) value;
		} else {
			return getPrefs().getInt(key, defaultValue);
		}
	}

	public static void setLastUpdateTime(long time) {
		// Stored under the literal key lastUpdateTime; getLastUpdateTime returns 0 until this has
		// been called.
		putLong("lastUpdateTime", time);
	}

	public static long getLastUpdateTime() {
		return getLong("lastUpdateTime", 0);
	}

	/**
	 * Returns false for every key, so each put and get above takes the SharedPreferences branch.
	 */
	private static boolean isSpecialKey(String key) {
		return false;
	}


	/**
	 * Ignores its arguments and returns false; the put methods discard that result.
	 */
	private static boolean putSpecialValue(String key, Object value) {
		return false;
	}
}
