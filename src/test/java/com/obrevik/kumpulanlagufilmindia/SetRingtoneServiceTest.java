/*
 * Drives SetRingtoneService through ServiceHost and checks its effects. Each start carries a file
 * track and a sound type. After pumping, the tests check the copy in the public folder for that
 * type, the media-store row inserted for it, the default sound set from that row and the local
 * broadcast sent.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the received broadcasts, in the order they arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run before the receiver is registered: install clears LocalBroadcastManager's
        // instance, which would drop a receiver registered earlier.
        ServiceHost.install();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only a filter that lists every category it carries, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * pump hands the start intent to the service and runs until no work is left, so callers can
     * assert on the finished result right after.
     */
    private void setSound(String path, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(path, "Tune", "", AudioItem.Source.FILE))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        ServiceHost.pump();
    }

    @Test
    public void copiesRegistersAndSetsEachType() throws Exception {
        // The copy is compared byte for byte with these bytes.
        byte[] data = {'R', 'I', 'F', 'F', 1, 2, 3};
        File track = new File(app.getFilesDir(), "tune.wav");
        Files.write(track.toPath(), data);
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        // Index i pairs types, folders and flags, so the three arrays must stay in the same order.
        for (int i = 0; i < types.length; i++) {
            setSound(track.getPath(), types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tune.wav");
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

            List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            // Insert statements pile up across iterations: after the i-th call there are i + 1,
            // and the newest is at index i.
            assertEquals(i + 1, inserts.size());
            ContentValues row = inserts.get(i).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(DATA));
            assertEquals("Tune", row.getAsString(TITLE));
            assertEquals("audio/x-wav", row.getAsString(MIME_TYPE));
            for (String flag : flags) {
                // Only the flag for the type just set is true; for i = 1 that is IS_NOTIFICATION,
                // and IS_RINGTONE and IS_ALARM are false.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            assertFalse(row.getAsBoolean(IS_MUSIC));
            // The default sound's URI is the inserted row's URI plus a trailing numeric id; the
            // regex strips "/<digits>" so "<uri>/5" compares equal to "<uri>".
            assertEquals(inserts.get(i).getUri().toString(),
                    getActualDefaultRingtoneUri(app, types[i]).toString().replaceFirst("/\\d+$", ""));
        }
        // Exactly one RINGTONE_SET per call and no ERROR.
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET,
                SetRingtoneService.RINGTONE_SET), broadcasts);
    }

    @Test
    public void missingTrackSendsError() {
        // The path is never written, so the service has nothing to copy.
        setSound(new File(app.getFilesDir(), "gone.wav").getPath(), TYPE_ALARM);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "gone.wav").exists());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
        // With no copy, insert or default sound, ERROR is the only broadcast.
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), broadcasts);
    }
}
