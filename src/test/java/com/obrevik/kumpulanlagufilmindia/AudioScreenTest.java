/*
 * Runs each user-facing job of an audio screen end to end under Robolectric: launching it from
 * Activity000's list, playback controls, playlist saving and reloading, the playlist manager's
 * status, track info dialogs, sound settings and sharing. Each test opens the screen through
 * open(), which fills launcher and controller. It then drives the screen with the private helpers,
 * which call AppStart.settle() after each step before anything is asserted. Resource names, file
 * names, preference names and actions are all built from screen() and PACKAGE, so one small
 * subclass per screen reruns the whole suite. The Shoutcast server is started for each test and
 * stopped after it.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import shoutcast.ShoutcastServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every job of an audio screen, run as a user runs it: from the launcher, on the screen's own
 * playlist (two asset tones and a playlist entry that expands into the stand-in server's stream).
 * A subclass names the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {

    /**
     * Managed dialog ids the screens use for the track info dialog and for the waiting dialog
     * shown while info is looked up; tests show and remove the dialogs by these numbers.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Application package, used as the prefix of resource lookups, intent actions, extras, the
     * manager's class name and its preferences file.
     */
    private static final String PACKAGE = "com.obrevik.kumpulanlagufilmindia";

    /**
     * Server from AppStart.startServer that answers for the playlist's stream entry; some tests
     * stop it or replace it with a new one.
     */
    private ShoutcastServer server;
    /**
     * Controller of the screen that is open now; tests that reopen or rebuild the screen overwrite
     * it, and leave() acts on the latest one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity000 launcher;
    /**
     * Intents caught by the receivers that listen() registers; those receivers stay registered for
     * the rest of the test.
     */
    private final List<Intent> heard = new ArrayList<Intent>();

    /**
     * Simple class name of the screen under test, e.g. "Audio614787". It is matched against the
     * opened activity's class and is the prefix of its resource and file names.
     */
    protected abstract String screen();

    /**
     * Audio614786 neither remembers a stream whose status page was bad nor tells of a lookup with
     * nothing to look up; the other screens do both.
     */
    protected boolean tellsTrackInfoFailures() {
        return true;
    }

    @Before
    public void startApp() throws Exception {
        // Each test gets a new server and service host. External storage is marked mounted because
        // the sound-setting jobs check it, as the storage-removed case shows.
        server = AppStart.startServer();
        ServiceHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- how a user reaches and drives the screen

    private Activity open() {
        // setup() takes the launcher through create, start and resume, so its list is laid out
        // before AppStart.open uses it to reach the screen.
        launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        controller = AppStart.open(launcher, launcherList(), screen());
        return controller.get();
    }

    private ListView launcherList() {
        // The launcher's list is taken to be the first child of its content view.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void leave() {
        // Takes the screen through its teardown, then settles, so work started by leaving, such as
        // saving the playlist, has run before the next step.
        controller.pause().stop().destroy();
        AppStart.settle();
    }

    private static AudioService player() {
        return ServiceHost.service(AudioService.class);
    }

    private static void play(long millis) {
        // Moves the main looper's clock forward by millis, which is how playback time passes here;
        // e.g. play(1100) lets the current-time text reach "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppStart.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the string array "<screen>_track_<name>", e.g. "Audio614787_track_titles" for
     * "titles". An unknown name gives id 0, and getStringArray then throws.
     */
    private String[] array(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getStringArray(
                context.getResources().getIdentifier(screen() + "_track_" + name, "array", PACKAGE));
    }

    private static View row(Activity activity, int position) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Works only for rows the RecyclerView has laid out; for any other position the holder
        // lookup returns null and this line throws.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppStart.settle();
    }

    private static MenuItem optionsItem(Activity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // When the toolbar menu has no item with this id, a bare RoboMenuItem carrying just the id
        // is handed to onOptionsItemSelected instead, so the screen's handler still runs.
        return item != null ? item : new RoboMenuItem(id);
    }

    private static void option(Activity activity, int id) {
        activity.onOptionsItemSelected(optionsItem(activity, id));
        AppStart.settle();
    }

    /**
     * Long-presses a row and picks the context menu item with that title; false when it's missing.
     */
    private static boolean contextItem(Activity activity, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the menu through the context menu callbacks, so the menu holds only what
        // the screen offers for that row.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as text against the string resource. The first match is
            // selected, and nothing after it is looked at.
            if (activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    private static AudioItem item(Activity activity, int position) {
        // Returns the playlist entry object itself, so tests can change fields such as uri and
        // have the screen use the new value.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * Picks "track info" for a row and returns what the dialog it ends in shows.
     */
    private static String trackInfo(Activity activity, int position) {
        // The row's menu must offer track info. Settling lets the lookup finish and the info
        // dialog take the waiting dialog's place.
        assertTrue(contextItem(activity, position, R.string.audio_context_menu_track_info));
        AppStart.settle();
        String shown = dialogText();
        // Robolectric prepares a managed dialog only when it creates it: the next one is new
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the managed dialog makes the next showDialog create and prepare it again, so
        // each call shows the result of its own lookup.
        activity.removeDialog(DIALOG_TRACK_INFO);
        return shown;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when the latest dialog has been dismissed or was never shown.
        assertTrue(dialog.isShowing());
        return allText(dialog.getWindow().getDecorView());
    }

    private static String allText(View view) {
        StringBuilder text = new StringBuilder();
        // Walks the tree depth-first over visible views: a TextView adds its text and a newline, a
        // ViewGroup adds its children's text, and any other view adds nothing. A hidden group
        // hides its whole subtree. For example, a visible layout holding a visible "Title" and a
        // GONE "Year" view gives "Title\n".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action) {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
    }

    private String managerStatus() {
        // Reads the STATUS value from the preferences file "<package>.<screen>.PlaylistManager";
        // it is null before anything is written.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                PACKAGE + "." + screen() + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void startManager(String action, String filename, long maxAge) {
        Context context = RuntimeEnvironment.getApplication();
        // Explicit intent to the screen's own manager class "<package>.<screen>_PlaylistManager",
        // with a per-screen action and extras under the shared PlaylistManager prefix; maxAge is
        // in milliseconds.
        Intent intent = new Intent(PACKAGE + "." + screen() + ".PlaylistManager.action." + action)
                .setClassName(context, PACKAGE + "." + screen() + "_PlaylistManager")
                .putExtra(PACKAGE + ".PlaylistManager.extra.FILENAME", filename)
                .putExtra(PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
        // Pumping runs the request, so the tests read managerStatus() right after this call.
        ServiceHost.pump();
    }

    private static void grant(String... permissions) {
        // Grants through the application shadow, so the screen's later permission checks see the
        // permissions as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    // ---- the jobs

    @Test
    public void launcherListsTheScreenAndOpensIt() {
        Activity activity = open();
        // Title the launcher must list, taken from the "<screen>_activity_title" string.
        String title = activity.getString(activity.getResources().getIdentifier(
                screen() + "_activity_title", "string", PACKAGE));
        boolean listed = false;
        for (int i = 0; i < launcherList().getChildCount(); i++) {
            // ORs the result over each laid-out launcher row, so one matching title anywhere
            // passes.
            listed |= title.equals(((TextView) launcherList().getChildAt(i)).getText().toString());
        }
        assertTrue(listed);
        assertEquals(screen(), activity.getClass().getSimpleName());
    }

    @Test
    public void loadsThePlaylistAndReloadsItFromItsFile() {
        Activity activity = open();
        String[] titles = array("titles");
        // Three rows: the two asset tones and the stream entry.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(activity, 0));
        assertEquals(titles[1], rowTitle(activity, 1));
        // Opening the screen already writes "<screen>_playlist.json" to the files dir.
        assertTrue(new File(activity.getFilesDir(), screen() + "_playlist.json").exists());

        leave();
        // Registered only after leaving, so only the reopened screen's load is counted: exactly
        // one PLAYLIST_LOADED.
        listen(PACKAGE + "." + screen() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        activity = open();
        assertEquals(1, heard.size());
        assertEquals(titles[1], rowTitle(activity, 1));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Activity activity = open();
        row(activity, 1).performClick();
        AppStart.settle();
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(array("titles")[1], text(activity, R.id.track_title));
        // The player reports a positive duration, and the total-time text shows it formatted by
        // TimeFormatter.
        assertTrue(player().getDuration() > 0);
        assertEquals(TimeFormatter.formatTime(player().getDuration()), text(activity, R.id.time_total));
        play(1100);
        assertEquals("0:01", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void controlsPauseResumeMoveAndSeek() {
        Activity activity = open();
        // Opening the screen starts the first track without a tap.
        assertTrue(player().isPlaying());
        click(activity, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(player().isPlaying());

        click(activity, R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
        click(activity, R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(2000);
        // setProgress reports fromUser false, so the listener is called again with true, as a user
        // drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppStart.settle();
        assertTrue(player().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesChangeWhatPlaysNext() {
        Activity activity = open();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Repeat is off at this point, so this filter is the inactive look that the other
        // indicators are compared with.
        PorterDuffColorFilter inactive = (PorterDuffColorFilter) repeat.getColorFilter();

        option(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertFalse(inactive.equals(repeat.getColorFilter()));
        // The menu's checked states are refreshed by onPrepareOptionsMenu, so it is called before
        // they are read.
        activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
        assertTrue(optionsItem(activity, R.id.repeat_mode_single).isChecked());
        // Plays 200 ms past the end of track 0; with ONE_TRACK the same track starts again instead
        // of moving on to index 1.
        play(player().getDuration() + 200);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());

        option(activity, R.id.repeat_mode_off);
        // With repeat off, prev on the first track stays at index 0.
        click(activity, R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        option(activity, R.id.repeat_mode_all);
        click(activity, R.id.prev);
        // With repeat all, prev from index 0 wraps to the last of the three tracks, index 2.
        assertEquals(2, player().getPlaylist().getCurrentIndex());

        option(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        assertFalse(inactive.equals(shuffle.getColorFilter()));
        option(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, player().getPlaylistOrder());
        // Turning shuffle off restores exactly the inactive filter.
        assertEquals(inactive, shuffle.getColorFilter());
    }

    @Test
    public void refreshExpandsThePlaylistAndAnErrorStopsTheSpinner() {
        Activity activity = open();
        MenuItem refresh = optionsItem(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the expansion runs and collapsed once
        // it has settled.
        assertTrue(refresh.isActionViewExpanded());
        AppStart.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Expansion keeps three rows and leaves row 2 as a live stream.
        assertTrue(item(activity, 2).source.isLiveStream());

        // With the server down, refreshing ends in ERROR_EXPANDING. The spinner still collapses,
        // and the three rows stay.
        server.stop();
        activity.onOptionsItemSelected(refresh);
        AppStart.settle();
        assertEquals("ERROR_EXPANDING", managerStatus());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aPlayRequestNamingTheExpandedListPlaysItFromAnotherScreen() {
        Activity activity = open();
        // Id of this screen's playlist, used later to ask for it from another screen.
        String id = player().getPlaylist().id;
        option(activity, R.id.stop);
        leave();
        String[] screens = activity.getResources().getStringArray(R.array.audio_screens);
        // Any other screen will do: if the first audio_screens entry ends with this screen's name
        // the second is taken, otherwise the first. E.g. entries ending Audio614786 and
        // Audio614787, under Audio614786, give index 1.
        String other = screens[screens[0].endsWith(screen()) ? 1 : 0];
        // The text after the last dot is passed on as the screen name.
        controller = AppStart.open(launcher, launcherList(), other.substring(other.lastIndexOf('.') + 1));
        // Opening the other screen has put that screen's own playlist in the player.
        assertFalse(id.equals(player().getPlaylist().id));
        // as a download's notification asks
        activity.startService(new Intent(PACKAGE + ".audio.action.PLAY", null, activity, AudioService.class)
                .putExtra(PACKAGE + ".extra.PLAYLIST_ID", id).putExtra(PACKAGE + ".extra.TRACK_INDEX", 2));
        AppStart.settle();
        // The player has switched back to the named playlist and to its track 2, the stream.
        assertEquals(id, player().getPlaylist().id);
        assertTrue(player().getCurrentItem().source.isLiveStream());
    }

    @Test
    public void stopClearsTheControlsAndGotoCurrentTrackSaysSo() {
        Activity activity = open();
        option(activity, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        option(activity, R.id.goto_current_track);
        // With nothing playing, goto current track only shows the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingPlayback() {
        Activity activity = open();
        play(1000);
        // The notification's content intent, unwrapped from its PendingIntent, carries
        // fromNotification=true.
        Intent intent = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        leave();
        // Reopened from that intent, the screen must not restart playback; track 0 keeps playing
        // past 1000 ms.
        controller = Robolectric.buildActivity(activity.getClass(), intent).setup();
        AppStart.settle();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 1000);
        assertEquals(array("titles")[0], text(controller.get(), R.id.track_title));
    }

    @Test
    public void thePlaylistIsKeptAcrossVisits() {
        Activity activity = open();
        // Shuffle, track 1 and pause are all set before leaving; leave() then saves the playlist,
        // which the manager status reports as SAVED.
        option(activity, R.id.shuffle_mode_on);
        row(activity, 1).performClick();
        AppStart.settle();
        click(activity, R.id.pause);
        leave();
        assertEquals("SAVED", managerStatus());

        activity = open();
        // The reopened screen brings back index 1, the activated row and the shuffle order.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
    }

    @Test
    public void openingTheScreenAgainKeepsThePlayingTrack() {
        Activity activity = open();
        row(activity, 1).performClick();
        AppStart.settle();
        play(1000);
        leave();
        // open() builds a new launcher and screen while the player keeps running from before.
        open();
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        // The position is still at 1000 ms or more, so the track was not restarted.
        assertTrue(player().getCurrentPosition() >= 1000);
    }

    @Test
    public void leavingBeforeThePlayerConnectsUnbindsIt() {
        Intent intent = open().getIntent();
        leave();
        // Create and start, with no resume, then stop before settling, so the screen is stopped
        // before the player connects.
        controller = Robolectric.buildActivity(controller.get().getClass(), intent).create().start();
        controller.stop();
        AppStart.settle();
        // No service connection may stay bound after that stop.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theManagerTellsAMissingABrokenAndAStaleFile() throws Exception {
        Activity activity = open();
        leave();
        startManager("LOAD", "missing.json", 0);
        assertEquals("NOT_FOUND", managerStatus());

        File saved = new File(activity.getFilesDir(), screen() + "_playlist.json");
        File broken = new File(activity.getFilesDir(), "broken.json");
        FileOutputStream out = new FileOutputStream(broken);
        // JSON cut off inside a key, which reads as ERROR_LOADING.
        out.write("{\"timestamp\": 1, \"playl".getBytes("UTF-8"));
        out.close();
        startManager("LOAD", "broken.json", 0);
        assertEquals("ERROR_LOADING", managerStatus());

        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        out = new FileOutputStream(new File(activity.getFilesDir(), "old.json"));
        // Copies the saved playlist with its timestamp set to 1. The pattern has no space after
        // the colon, so it matches only a file written that way.
        out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        out.close();
        // With a max age of 86400000 ms (one day), a timestamp of 1 is STALE; with max age 0, the
        // same file is FRESH.
        startManager("LOAD", "old.json", 86400000L);
        assertEquals("STALE", managerStatus());
        startManager("LOAD", "old.json", 0);
        assertEquals("FRESH", managerStatus());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        Activity activity = open();
        AssetFileDescriptor asset = activity.getAssets().openFd(array("files")[0]);
        // The key must name the same file descriptor, offset and length the screen uses to open
        // the asset, or the tags added here are not found.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Title and artist are both set to "Tagged Tone", so the dialog shows it whichever of the
        // two it reads.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Tone");
        assertTrue(contextItem(activity, 0, R.string.audio_context_menu_track_info));
        AppStart.settle();
        String shown = dialogText();
        // The dialog combines the row's playlist title and description with the tag.
        assertTrue(shown, shown.contains(array("titles")[0]));
        assertTrue(shown, shown.contains("Tagged Tone"));
        assertTrue(shown, shown.contains(array("descriptions")[0]));

        // After recreate, the screen must rebuild the same dialog text from what it kept.
        controller.recreate();
        AppStart.settle();
        controller.get().showDialog(DIALOG_TRACK_INFO);
        assertEquals(shown, dialogText());

        // turned while still looking: the framework shows the waiting dialog again (Robolectric's
        // showDialog keeps no state for it) before the list has loaded again
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().removeDialog(DIALOG_TRACK_INFO);
        assertTrue(contextItem(controller.get(), 0, R.string.audio_context_menu_track_info));
        Bundle saved = new Bundle();
        // Saved while the lookup started by the context item is still running.
        controller.saveInstanceState(saved);
        leave();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create(saved).start()
                .restoreInstanceState(saved);
        controller.get().showDialog(DIALOG_GETTING_INFO);
        controller.postCreate(saved).resume().visible();
        AppStart.settle();
        // The screen must then finish the lookup on its own and end with the same info text.
        assertEquals(shown, dialogText());
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersStatus() {
        // Set before the lookup, because the dialog shows the server's current song title.
        server.setSongTitle("Now On Air");
        Activity activity = open();
        assertTrue(contextItem(activity, 2, R.string.audio_context_menu_track_info));
        AppStart.settle();
        String shown = dialogText();
        assertTrue(shown, shown.contains("Now On Air"));
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_status_online)));
        // The bitrate 128 the server reports, formatted with metadata_bitrate.
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoErrorsEndWithoutAStuckDialog() throws Exception {
        Activity activity = open();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Holds each request for 2 seconds, so the lookup is still running when the
                // waiting dialog is cancelled.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        AudioItem stream = item(activity, 2);
        String streamUri = stream.uri;
        // Points the stream entry at the slow server; the original uri is put back afterwards.
        stream.uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/stream";
        assertTrue(contextItem(activity, 2, R.string.audio_context_menu_track_info));
        Dialog waiting = ShadowDialog.getLatestDialog();
        // A lookup first shows a ProgressDialog.
        assertTrue(waiting instanceof ProgressDialog);
        waiting.cancel();
        AppStart.settle();
        // After cancelling and settling, no newer dialog has appeared, and the waiting dialog
        // stays closed.
        assertEquals(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
        slow.stop(0);
        stream.uri = streamUri;

        AssetFileDescriptor asset = activity.getAssets().openFd(array("files")[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Earlier Tag");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Earlier Tag");
        // A readable asset first shows its tags, so the next step can check that they are not
        // carried over.
        assertTrue(trackInfo(activity, 0).contains("Earlier Tag"));
        AudioItem first = item(activity, 0);
        // An unreadable uri: the dialog must fall back to the playlist title and description and
        // show none of the earlier tags.
        first.uri = "missing.wav";
        String shown = trackInfo(activity, 0);
        assertTrue(shown, shown.contains(first.title) && shown.contains(first.description));
        assertFalse(shown, shown.contains("Earlier Tag"));

        // a waiting dialog with nothing to look up closes
        activity.showDialog(DIALOG_GETTING_INFO);
        AppStart.settle();
        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_INFO));
        assertEquals(tellsTrackInfoFailures() ? activity.getString(R.string.unable_to_get_track_info) : null,
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBadStatusPageIsRememberedAndADownServerIsNot() throws Exception {
        Activity activity = open();
        // Counts the requests the status lookup makes to this server.
        AtomicInteger asked = new AtomicInteger();
        HttpServer notShoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notShoutcast.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Answers every request with a 404 and no body, so the status page is bad.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notShoutcast.start();
        AudioItem stream = item(activity, 2);
        String streamUri = stream.uri;
        stream.uri = "http://127.0.0.1:" + notShoutcast.getAddress().getPort() + "/stream";
        // Each trackInfo call removes its dialog, so the second lookup starts fresh, and the
        // request count shows whether the bad page was remembered.
        assertTrue(trackInfo(activity, 2).contains(stream.title));
        assertTrue(trackInfo(activity, 2).contains(stream.title));
        notShoutcast.stop(0);
        // Screens that report failures ask once; Audio614786, where tellsTrackInfoFailures is
        // false, asks both times.
        assertEquals(tellsTrackInfoFailures() ? 1 : 2, asked.get());

        stream.uri = streamUri;
        // A down server gives only the playlist title but is not remembered: after a restart, the
        // next lookup shows "Back On Air".
        server.stop();
        assertTrue(trackInfo(activity, 2).contains(stream.title));
        // Reassigned so stopServer stops this new instance.
        server = AppStart.startServer();
        server.setSongTitle("Back On Air");
        assertTrue(trackInfo(activity, 2).contains("Back On Air"));
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSound() {
        Activity activity = open();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS leaves the app unable to write system settings, so the
        // screen asks first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(activity, 0, R.string.audio_context_menu_notification_sound));
        AppStart.settle();
        // no permission to change settings yet: the screen asks and opens the system settings
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppStart.settle();
        // The settings screen is started for a result, which is answered once writing is allowed.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then storage
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Granted in the shadow as well as reported to onRequestPermissionsResult, so later checks
        // agree with the answer.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions in place, the alarm and ringtone picks set their sounds with no
        // further prompts.
        assertTrue(contextItem(activity, 1, R.string.audio_context_menu_alarm_sound));
        AppStart.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertTrue(contextItem(activity, 0, R.string.audio_context_menu_ringtone));
        AppStart.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theSoundChecksEndInTheScreensMessages() {
        Activity activity = open();
        assertTrue(contextItem(activity, 0, R.string.audio_context_menu_alarm_sound));
        // Storage is requested as soon as the item is picked; denying it leaves no alarm sound
        // set.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppStart.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream, which cannot become a sound; the toast names the alarm sound.
        assertTrue(contextItem(activity, 2, R.string.audio_context_menu_alarm_sound));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With external storage removed, the screen only shows a toast naming the notification
        // sound and sets nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextItem(activity, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        AppStart.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // A phone type of none removes the ringtone item from the context menu.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextItem(activity, 0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareSendsTheTrackAndTheCurrentTrack() {
        Activity activity = open();
        // Sharing a row sends its title, wrapped in the listening_to text, as plain text.
        assertTrue(contextItem(activity, 1, R.string.audio_context_menu_share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(activity.getString(R.string.listening_to, array("titles")[1]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The share option sends the current track instead, here track 0.
        option(activity, R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, array("titles")[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
