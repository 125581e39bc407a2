/*
 * Plays one track at a time with a fresh MediaPlayer. onStartCommand maps each action to play,
 * pause, stop or a step through the Playlist, and playCurrent builds a player and prepares it
 * asynchronously. The player's callbacks carry the flow on: onPrepared starts the track,
 * onCompletion moves to the next one or stops, and onError stops and reports. Every state change
 * goes through setState, which copies the state into the current Playlist and broadcasts it. The
 * service is in the foreground only while playing: pause leaves the foreground but keeps the
 * notification, and stop removes it.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: assets, files, web files and live streams.
 * It is driven by the audio actions (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS), tells
 * the screens what happens through local broadcasts, and shows a notification that reopens the
 * playlist's screen while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION = "com.obrevik.kumpulanlagufilmindia.audio.action.";
    private static final String BROADCAST = "com.obrevik.kumpulanlagufilmindia.broadcast.";
    private static final String EXTRA = "com.obrevik.kumpulanlagufilmindia.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlists the managers loaded, by id, so that a PLAY intent can name its list by
     * PLAYLIST_ID when no screen handed it over.
     */
    private static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<String, Playlist>();

    /**
     * Where the next prepared track starts, in milliseconds; it is used once.
     */
    public int resumePosition;
    /**
     * Set when a track was paused because another app took the audio focus for a while: it
     * continues when the focus comes back. Any user action clears it.
     */
    private boolean autoResume;

    /**
     * The list being played: set by a bound screen through setPlaylist, or swapped in by a PLAY
     * intent's PLAYLIST_ID.
     */
    private Playlist playlist;
    /**
     * Null before the first track and after stop or a failure; playCurrent makes a new one for
     * each track.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            knownPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * The expanded list replaces the one known before under its id, so a PLAY intent for that id
     * plays the added tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            Playlist known = playlistId != null ? knownPlaylists.get(playlistId) : null;
            // Lists are swapped only when the id names a different list, so a PLAY for the current
            // list keeps its current index and its paused player.
            if (known != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playlist = known;
            }
            // -1 when the intent has no index; play treats that as resuming, or as starting the
            // current track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user skip, unlike the AUTOMATIC advance in onCompletion; when next
            // returns false nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // Once the process is killed the service is not recreated on its own; playback starts
        // again only on a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes over the network.
     */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A track that is preparing or paused does not count, even when it comes from a web uri.
        return isPlaying() && item != null && item.isWebLink();
    }

    /**
     * True once a track is prepared: it is playing or paused.
     */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    int getCurrentPosition() {
        // -1 means there is no prepared track, not a position.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    /**
     * Resumes the paused track when the index is -1 or the current one; otherwise starts the
     * track at the index, or the current (else first) track for -1.
     */
    private void play(int index) {
        // With no list or an empty one, the command is ignored and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: paused on track 2, a PLAY with index 2 or -1 resumes from the paused spot,
        // while a PLAY with index 3 builds a new player for track 3.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            startPlayback();
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = getCurrentItem();
        // The old player is released before the new one is made, so at most one player exists at a
        // time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3"; an empty or null folder opens the uri as it is.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set and the track announced before prepareAsync, so screens show the
            // new title while it loads; onPrepared follows on success, onError on failure.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // resumePosition is used once: 45000 seeks to 0:45 before the start, then is reset so the
        // next track starts at 0.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next returns false, playback stops and the notification is removed.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports the position reached after any seek, including the resumePosition seek in
        // onPrepared.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss such as AUDIOFOCUS_LOSS_TRANSIENT pauses and sets autoResume, so a
        // later AUDIOFOCUS_GAIN resumes; a permanent AUDIOFOCUS_LOSS pauses with autoResume false
        // and waits for the user. autoResume is set after pause because pause does not touch it.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                startPlayback();
            }
        } else if (isPlaying()) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void startPlayback() {
        // Focus is requested before every start, resumes included, so this service hears focus
        // changes whenever audio is playing.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        autoResume = false;
        player.start();
        setState(PlaybackState.Playing);
        // setState runs first, so the notification is built with the playing icon and the current
        // title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown; it is then posted again so that its icon
            // switches to paused.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // true also removes the notification.
        stopForeground(true);
        // Stopped is set after the player is released, so getCurrentPosition and getDuration
        // return -1 from then on.
        setState(PlaybackState.Stopped);
    }

    private void fail(AudioItem item) {
        // Stops first, so listeners get STATE_CHANGED to Stopped before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item != null ? item.title : "")));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state as well, so code that holds only the Playlist can
            // read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping the notification reopens the playlist's screen, which then leaves playback as it is.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without an activity class name the notification has no tap action.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras each time the notification is rebuilt.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
