/*
 * Handles one start Intent at a time on the IntentService worker thread. It reads the item, folder
 * and type extras, copies the audio bytes to the public folder chosen by type, replaces any
 * MediaStore row for that path, and makes the new row the default. action starts as ERROR and
 * becomes RINGTONE_SET only after the insert returns a uri. Any caught exception or a null insert
 * therefore still ends with an ERROR broadcast, and the broadcast is local, so only receivers in
 * this process get it.
 */
package com.velraren.android;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset or a remote file) into the public Ringtones, Notifications or
 * Alarms folder, registers it with the MediaStore and makes it the default sound of that type.
 * Then broadcasts RINGTONE_SET, or ERROR when that could not be done.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.velraren.android.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.velraren.android.SetRingtoneService.AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE; any value other than alarm or notification also lands in the
        // Ringtones folder and sets no flag below.
        int type = intent.getIntExtra("com.velraren.android.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.velraren.android.SetRingtoneService.ERROR";
        try {
            // The file keeps the URL's last path segment, e.g. "tones/bell.mp3" gives "bell.mp3";
            // a missing item throws a NullPointerException that the catch turns into ERROR.
            String name = Uri.parse(item.url).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ?
                Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ?
                Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result is ignored; if the folder still does not exist, opening the output file
            // throws and the broadcast is ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            String path = item.url;
            // Asset URLs are relative to the playlist folder inside the assets.
            if (folder != null && !"".equals(folder))
                path = folder + "/" + path;
            // Asset paths get the folder prefix, e.g. folder "list1" and url "bell.mp3" open
            // "list1/bell.mp3"; a file already there under the same name is overwritten.
            copy(item.isRemote() ? new URL(item.url).openStream() : getAssets().open(path), file);

            String data = file.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(data);
            // A file set before already has its row, and the path is unique there.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{data});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, data);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Derived from the file name's extension, e.g. "bell.mp3" gives "audio/mpeg"; an
            // unknown extension stores a null type.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // At most one of the three flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(table, values);
            // A null uri means the row was not inserted; the default sound is left as it was and
            // ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.velraren.android.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers the missing item and any unchecked refusal from the
            // platform, so the broadcast below always follows.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Streams until read returns -1 in 8192-byte chunks; the inner finally closes the file and the
     * outer one closes the input, even when creating the output file fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
}
