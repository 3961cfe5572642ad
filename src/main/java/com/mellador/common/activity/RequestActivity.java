/*
 * Builds the permission list and keeps only those not yet granted. It asks for them in one
 * requestPermissions call, and when the result arrives it hands control back to WonderSdkCore
 * before finishing.
 */
package com.mellador.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.mellador.common.WonderSdkCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks once for the permissions WonderSdkCore's check found missing, then lets the game go on:
 * onGameResume when all are granted, onGameStart otherwise.
 */
@TargetApi(Build.VERSION_CODES.M)
public class RequestActivity extends Activity {
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same permissions as WonderSdkCore's check: READ_PHONE_STATE only below Android Q.
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions already granted are left out, so the request names only the missing ones.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial sends the game to onGameStart; an empty result array leaves allGranted
        // true and resumes.
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            WonderSdkCore.getInstance().onGameResume();
        } else {
            WonderSdkCore.getInstance().onGameStart();
        }
        // Finishes on both branches, so this screen never stays over the game.
        finish();
    }
}
