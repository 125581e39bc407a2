package com.obrevik.kumpulanlagufilmindia;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset of the
 * playlist folder or a file) is copied into the public folder for its type, added to the media
 * store and set as the default. The result is a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.obrevik.kumpulanlagufilmindia.SetRingtoneService.";
    static final String AUDIO_ITEM = BASE + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
    static final String RINGTONE_SET = BASE + "RINGTONE_SET";
    static final String ERROR = BASE + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            File file = copyTrack(track, folder, type);
            Uri uri = addToMediaStore(file, track.title, type);
            // The resolver returns null when the media store refuses the row
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: no WRITE_SETTINGS or storage permission
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track under its own file name into the public folder for the type. The track is
     * opened first, so a missing track leaves no file behind.
     */
    private File copyTrack(AudioItem track, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        directory.mkdirs();
        File file = new File(directory, new File(track.uri).getName());
        try (InputStream in = openTrack(track, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Assets are looked up inside the playlist folder when it is not empty; any other track is a
     * file at its uri.
     */
    private InputStream openTrack(AudioItem track, String folder) throws IOException {
        if (track.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri);
        }
        return new FileInputStream(track.uri);
    }

    /**
     * Adds the file to the media store, flagged only for the type.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
