package com.daldarel.ngh.keystone;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for the pages that read the log files under Documents/NGH: it tells whether the
 * storage permissions are granted and asks for the missing ones.
 */
public class PermissionsActivity extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True only when both the read and write storage permissions are granted.
     */
    public boolean PermissionsGranted() {
        return missingPermissions().isEmpty();
    }

    /**
     * Asks only for what is still missing, so no request goes out once both are granted; the
     * answer comes back under request code 1.
     */
    public void publicCheckPermissions() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Lists the ungranted permissions in PERMISSIONS order; empty when all are granted.
     */
    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }
}
