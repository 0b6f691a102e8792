/*
 * A screen that copies the app's alarm database and preferences file into one zip archive on
 * external storage, and can unpack that archive back over them. Each action first checks a storage
 * permission; if it is missing, the action requests it and onRequestPermissionsResult continues
 * with postBackup or postRestore once it is granted. The askingPermission flag is shared between
 * the request and onPause so the permission dialog does not close the screen. Restore is gated by
 * a checkbox, and each step's progress and outcome are appended to the on-screen text.
 */
package com.vp.alarmClockPlusV2;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BackupRestoreActivity extends Activity {

    private CheckBox understoodCheckBox;
    private Button backupButton;
    private Button restoreButton;
    private TextView versionText;
    // True while the storage permission is asked for, so the pause that the request brings does
    // not end the screen before the answer.
    private boolean askingPermission = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Applies the saved language before setContentView so the layout's strings load in it;
            // the value "system" keeps the device locale, and any failure is swallowed so the
            // screen still opens.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = preferences.getString("acp_language", "system");
            if (!lang.equals("system")) {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
            }
        } catch (Exception e) {
        }

        // Reuses the version-info layout: the buttons this screen does not need are hidden, and
        // the remaining two are relabelled below.
        setContentView(R.layout.version_info);

        understoodCheckBox = findViewById(R.id.understoodCheckBox);

        findViewById(R.id.closeButton).setVisibility(View.GONE);
        // The layout's guide button acts as Backup and its help button as Restore.
        backupButton = findViewById(R.id.guideButton);
        restoreButton = findViewById(R.id.helpButton);
        findViewById(R.id.privacyButton).setVisibility(View.GONE);

        versionText = findViewById(R.id.versionText);

        findViewById(R.id.langButton).setVisibility(View.GONE);
        findViewById(R.id.shareButton).setVisibility(View.GONE);

        // Restore starts disabled and is enabled only by ticking the checkbox (see its listener
        // below).
        restoreButton.setEnabled(false);


        TextView unDesc = this.findViewById(R.id.understoodCheckBoxText);
        unDesc.setText(R.string.restore_warning);


        String versionString = getString(R.string.Alarms_restored_in) + "\n\n"
                + "/sdcard/AlarmClockPlus.bak\n\n";
        versionText.setText(versionString);

        backupButton.setText(R.string.backup_button);
        restoreButton.setText(R.string.restore_button);

        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                backup();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checks the box again at click time, so restore runs only while the warning is
                // acknowledged.
                if (understoodCheckBox.isChecked()) {
                    restore();
                }
            }
        });

        understoodCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (understoodCheckBox.isChecked()) {
                    restoreButton.setEnabled(true);
                } else {
                    restoreButton.setEnabled(false);
                }
            }
        });

    }

    /*
     * Check permission on recent APIs and get permission if needed.
     */
    private void backup() {
        try {
            // When permission is missing, nothing is written now; the answer arrives in
            // onRequestPermissionsResult, which calls postBackup on a grant.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Set before the request because the system permission dialog pauses this
                // activity, and onPause would otherwise finish it.
                askingPermission = true;

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Request code 1 is shared with restore; the callback tells them apart by the
                    // permission name, not the code.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                postBackup();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Run if there is permission, or permission has just been granted.
     */
    private void postBackup() {
        try {
            versionText.setText(versionText.getText() + "\n" + "Attempting to backup to sdcard...");

            // Both sources are opened before the zip is created, so if either file is missing the
            // exception comes before the existing backup file is opened for writing.
            FileInputStream dbFileIn = new FileInputStream("/data/data/com.vp.alarmClockPlusV2/databases/alarms.db");
            FileInputStream preferencesFileIn = new FileInputStream("/data/data/com.vp.alarmClockPlusV2/shared_prefs/com.vp.alarmClockPlusV2_preferences.xml");

            final byte buffer[] = new byte[1024];
            final CRC32 crc32 = new CRC32();

            ZipOutputStream out = new ZipOutputStream(new FileOutputStream("/sdcard/AlarmClockPlus.bak"));
            // Deflate level 6 on the 0 to 9 scale.
            out.setLevel(6);

            // Entry names must match the names postRestore looks for, or restore will skip the
            // entry.
            ZipEntry zipentry = new ZipEntry("alarms.db");
            zipentry.setSize(buffer.length);

            crc32.reset();
            crc32.update(buffer);
            zipentry.setCrc(crc32.getValue());
            out.putNextEntry(zipentry);

            int i;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of file.
            while ((i = dbFileIn.read(buffer)) > 0) {
                out.write(buffer, 0, i);
            }//while

            // Each entry must be closed before the next putNextEntry.
            out.closeEntry();
            dbFileIn.close();

            zipentry = new ZipEntry("preferences.xml");
            zipentry.setSize(buffer.length);

            crc32.reset();
            crc32.update(buffer);
            zipentry.setCrc(crc32.getValue());
            out.putNextEntry(zipentry);

            while ((i = preferencesFileIn.read(buffer)) > 0) {
                out.write(buffer, 0, i);
            }//while

            out.closeEntry();
            preferencesFileIn.close();

            // finish writes the zip's central directory; without it the archive cannot be opened
            // as a ZipFile on restore.
            out.finish();
            out.close();

            versionText.setText(versionText.getText() + "\n" + getString(R.string.Backup_successful));
        } catch (Exception e) {
            Log.e("Exception backing up: " + e);
            versionText.setText(versionText.getText() + "\n" + getString(R.string.Backup_failed));
            // backup failed
        }
    }


    /*
     * Check permission on recent APIs and get permission if needed for restore.
     */
    private void restore() {
        try {
            // Same flow as backup but for read permission; a grant leads to postRestore through
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                askingPermission = true;

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                postRestore();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Run if there is permission, or permission has just been granted.
     */
    private void postRestore() {
        try {
            versionText.setText(versionText.getText() + "\n" + getString(R.string.Attempting_restore));

            // Opening the archive throws if it is missing or unreadable, which lands in the catch
            // and reports failure without touching the app's files.
            ZipFile zipFile = new ZipFile("/sdcard/AlarmClockPlus.bak");

            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            // Only entries named alarms.db and preferences.xml are written, so other entries are
            // ignored, and an absent entry leaves that file as it is.
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.getName().equals("alarms.db")) {
                    // Overwrites the app's private database file in place; copyInputStream closes
                    // both streams when done.
                    copyInputStream(zipFile.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream("/data/data/com.vp.alarmClockPlusV2/databases/alarms.db")));
                } else if (zipEntry.getName().equals("preferences.xml")) {
                    copyInputStream(zipFile.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream("/data/data/com.vp.alarmClockPlusV2/shared_prefs/com.vp.alarmClockPlusV2_preferences.xml")));
                }
            }
            zipFile.close();

            // Reached only if every matching entry was copied without an exception.
            versionText.setText(versionText.getText() + "\n" + "\n" + getString(R.string.Restore_successful));
        } catch (Exception e) {
            versionText.setText(versionText.getText() + "\n" + getString(R.string.Restore_failed));
            // restore failed
        }
    }


    public static final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        // Copies in 1024-byte chunks; the loop ends when read returns -1, and a zero-length read
        // just writes nothing and continues.
        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Closing in finally releases both streams even when a read or write throws mid-copy.
            in.close();
            out.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so the next pause, after the dialog is gone, finishes the screen as usual.
        askingPermission = false;
        // A denial, or an empty result from a cancelled request, does nothing, so no message is
        // appended.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the write permission means backup; any other granted permission is taken as the
            // restore request.
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                postBackup();
            } else {
                postRestore();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen for any other reason ends it.
        if (!askingPermission) {
            finish();
        }
    }


}//class
