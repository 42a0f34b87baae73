/*
 * Runs the audio player screen: it builds or loads a playlist of tracks, shows it in a list, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters, so service updates reach this screen only between
 * those two calls. A playlist either comes straight from resource arrays or goes through
 * Audio628942_PlaylistManager, which answers load and expand requests with broadcasts that replace
 * the shared playlist field and push it to the service. Track context menus lead to playback
 * commands, cache actions, sharing, track-info dialogs and ringtone setting, which first passes
 * write-settings and storage permission checks.
 */
package com.mivorio.dev842139.app1074899;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistAdapter passes this activity as those listeners when
 * it builds the adapter.
 */
public class Audio628942 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * These request codes serve two roles: they are the ActivityCompat permission request codes,
     * and handleStoragePermission and onRequestPermissionsResult map them to a RingtoneManager
     * type. They must stay distinct from each other and from other permission codes that the
     * superclass handles in its default branch.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Turns AudioService broadcasts into seek bar, time, title and play/pause updates. It is
     * registered in onStart and removed in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This guard runs before the action is checked, so while the service is playing some
            // other playlist no broadcast of any kind changes this screen's controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or is not a constant name,
                // so a STATE_CHANGED broadcast has to carry a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A paused track shows the play button and starts the blinker, which toggles
                    // the current-time text between visible and invisible to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // refreshPlaybackUi re-reads duration and position from the service and,
                    // because the service is playing, schedules the one-second progress updater
                    // again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While a track is preparing its position is not known yet, so the bar and
                    // time are reset to zero, but the pause button is shown because playback is on
                    // its way.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar to null, so a broadcast that arrives before the
                        // next refreshPlaybackUi has to look the view up again.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so an explicit no-track message stays visible after
                        // stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's playing state, so every state change redraws the whole
                // list. recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // replaced by "" when the service is stopped and the title already shows something
                // other than no-track, so a stopped player does not show a stale track name.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev842139.app1074899.broadcast.ERROR".equals(action)) {
                // Error messages reuse the title slot; a broadcast without a message leaves the
                // current title in place.
                String s = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, downloading, downloaded and
     * deleted broadcasts; none of their extras are read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            // Rows show each track's download state, so the list is redrawn as it changes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered for the ringtone service's set and error broadcasts, which SetRingtoneService
     * sends after setAsRingtoneOrSound starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of load and expand requests that this screen sends to
     * Audio628942_PlaylistManager, and collapses the refresh spinner when expansion finishes or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingSelf is computed before the playlist field is replaced: it is true when
                // the service has no playlist yet or holds the same playlist as this screen, and
                // only then is the new list handed to the service below.
                boolean playingSelf = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and copied onto the loaded playlist, so a list
                // read from file cannot override the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = Audio628942.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628942.this.getShuffleMode();
                // The manager hands the result through a static slot rather than through the
                // broadcast intent; a null slot leaves the current playlist untouched.
                Playlist loadedPlaylist = Audio628942_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already points at the loaded list here, which
                    // syncServicePlaylist relies on because it compares the service playlist with
                    // the field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight after loading writes the list back with the modes just
                    // copied onto it.
                    savePlaylist();

                    if (playingSelf) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // After a reload the paused-state blink is restarted, since the list swap does
                    // not send a state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the list is rebuilt from
                // the resource arrays by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that no save is requested, because expandPlaylist
                // already asks the manager to save after expanding, and the spinner is hidden even
                // when the slot holds no playlist.
                boolean playingSelf = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio628942.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628942.this.getShuffleMode();
                Playlist loadedPlaylist = Audio628942_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingSelf) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen; other statuses are ignored. A status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set when the player service connects and cleared in onDestroy; almost every method checks it
     * for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind is
     * accepted, before cacheConnection reports the service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconcile pass runs per started screen.
     */
    private TrackCacheTask cacheTask;
    private AudioCacheApi cacheApi;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onCreate resets it to false.
     */
    private boolean playFirstTrackPending;
    /**
     * True when the track arrays need expanding through the playlist manager rather than being
     * built directly; kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 once it has been consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers that showRefreshAction was called before the options menu existed, so
     * onCreateOptionsMenu can start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item has been removed or the menu is not built yet;
     * hasRefreshAction tests it.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * URI of the last live stream whose metadata lookup failed, so the lookup is not repeated for
     * it; it is saved under "LastBad7Html". volatile makes a write from the failure callback
     * visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the text last put into the title view, and is compared with the no-track string to
     * decide whether a new title may overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, so its runnables run on the main thread; metadata
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed while the service is playing,
     * and stops as soon as isPlaying is false; refreshPlaybackUi starts it again on the next
     * Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Contents of the track-info dialog; they are stored in the instance state so the dialog can
     * be rebuilt with the same text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    MetadataTask trackInfoTask;
    /**
     * Item whose metadata is being fetched; while it is non-null the progress dialog belongs to a
     * live request, and it is saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * True only when the service is bound, this screen has a playlist, and the playlist reports
     * itself the same as the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void playTrack(int position) {
        // If the track exists, send a play command to the audio service
        if (playlist != null) playlist.setCurrentIndex(position);
        // The adapter is asked for the item so that an index with no row sends no play command,
        // even though the playlist's current index has already been moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Turning resume off makes the service start the chosen track instead of resuming an
            // earlier one; the retry counter is reset for the new track.
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the status message to be regenerated
            titleView = null;
            // When the service is already bound the UI is refreshed at once; otherwise the same
            // play intent is used to bind, and onServiceConnected refreshes the UI once the
            // connection arrives.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps statusText in step with the title view; the view is looked up lazily because onStop
     * and playTrack clear the reference.
     */
    private void setTrackTitle (String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * The play button is hidden only when playback is running on this screen's playlist. For
     * example isPlaying true with the service on another playlist shows play and hides pause;
     * exactly one of the two buttons ends up visible.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        boolean playingSelf = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingSelf) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingSelf) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, persists it and
     * optionally shows a toast.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds this very playlist object it has just been
                // shuffled above, so hasSameOrder is true and it is not shuffled a second time; a
                // separate list in another order gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * SEQUENTIAL and any unexpected mode both reset the icon and dim it; SHUFFLE keeps the icon
     * and only switches it to the highlight colour.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setter while the screen's playlist field is set
     * directly; the mode is then persisted under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in colour, dim for OFF and highlight for ALL_TRACKS.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves the OK and Cancel buttons and tells them apart by the which
     * argument; the cancel listener covers back-press and outside-touch dismissal, which fire no
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of a toast still on screen
     * instead of queuing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the request and track, then asks the user to open the system write-settings page for
     * this package. The answer returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues into handleStoragePermission;
     * declining or cancelling clears both stored values.
     */
    private void handleWriteSettingsPermission(final int requestId, int track) {
        permissionRequestCode = requestId;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074899"));
                                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                }
                                break;
                            default: {
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Without storage permission it requests it, after a rationale dialog when the platform asks
     * for one, and keeps the request and track stored for onRequestPermissionsResult. With the
     * permission already granted it sets the sound at once and clears the stored values.
     */
    private void handleStoragePermission(final int requestCode, final int track) {
        permissionRequestCode = requestCode;
        pendingTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // result is handled by onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning here leaves permissionRequestCode and pendingTrack set, since the
            // permission result callback reads them later.
            return;
        }
        // Maps each permission request code to its RingtoneManager type; an unknown code does
        // nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, the index valid, the
     * item not a live stream, and a phone radio when a ringtone is wanted. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; each failure
     * shows its own long toast.
     */
    private void setAsRingtoneOrSound(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * The view is found lazily and cached; a layout without this view just skips the text update.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 in permissionRequestCode and pendingTrack means no ringtone request is waiting; every
     * completed or abandoned request resets both.
     */
    private int permissionRequestCode = -1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    int appLabelResId = -1;

    /**
     * applyThemeColors replaces these when a toolbar theme or accent colour is available; the
     * indicator and control icons are tinted with them.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Builds the share text, for example title "Song", artist "Band" and album "Live" give
     * "Song (Band, Live)". A shareable URL is appended after a space.
     */
    private String getListeningText (AudioItem item) {
        String result = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                result = trackName;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Only the parts present are joined by commas. For example title "Song", no
                // artist, album "Live" and year "1999" give "Song (Live, 1999)", and a title with
                // nothing else stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += item.artist;
                        if (hasAlbum) result += ", " + item.album;
                        if (hasYear) result += ", " + item.year;
                    } else {
                        if (hasAlbum) {
                            result += item.album;
                            if (hasYear) result += ", " + item.year;
                        } else {
                            if (hasYear) result += item.year;
                        }
                    }
                    result += ")";
                }
                // The URI is appended only when the item reports a shareable URL, separated from
                // the text by a space.
                if (item.isShareableUrl()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                // Without a title the URI alone is used as the shared text.
                trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when no text was
        // built.
        return getString(R.string.listening_to, result);
    }

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so it never binds twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and which
     * selections onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one reachability checker.
     */
    private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
    private int displayRotation = -1;
    private int toolbarColor;

    /**
     * The screen's current playlist. It is replaced by playlist manager broadcasts and by the
     * service's own playlist when onServiceConnected finds they are the same, so the screen and
     * the service may end up sharing one object.
     */
    private Playlist playlist;

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as their item id, as onCreateTrackContextMenu
        // adds them; the group id selects the action, and an id of -1 is passed to the superclass.
        boolean processed = true;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings access first and then storage
                        // permission; each path stores the request so it can resume after the
                        // system screen or dialog returns.
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                        } else {
                            handleWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Group 4 is the share entry added by onCreateTrackContextMenu; it sends a
                // plain-text ACTION_SEND built from the selected track.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String s = getListeningText(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Only the item is stored here; showDialog leads to onPrepareDialog, which starts
                // the metadata fetch for pendingTrackInfoItem.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;
                // Download-then-play: a play intent for this track, wrapped in a PendingIntent, is
                // handed to the cache service, which fires it once the file is downloaded. It
                // carries the playlist id, the manager's action prefix and a pending reload intent
                // for the saved playlist file, so the service can rebuild the playlist if this
                // screen is gone by then.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodeGenerator, so the play intent and the reload intent do
                            // not match each other and replace one another.
                            int requestCode = RequestCodeGenerator.next();
                            // Play intent that the cache service fires once the download is complete
                            Intent playIntent = new Intent("com.mivorio.dev842139.app1074899.audio.action.PLAY", null,
                                    Audio628942.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628942_PlaylistManager.getActionPrefix());
                            String title = selectedItem.title;
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TITLE", title);
                            }
                            Intent reloadIntent = Audio628942_PlaylistManager.createLoadIntent(Audio628942.this,
                                    "Audio628942_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                    .getService(Audio628942.this, RequestCodeGenerator.next(), reloadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(Audio628942.this, requestCode, playIntent, 0);

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the pending play intent starts the
                            // service so it can act on the request once it runs.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Sends an intent for download which the Cache Service will handle once started.
                                    Intent playAfterDownloadIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD", null,
                                            Audio628942.this.getApplicationContext(), AudioCacheService.class);
                                    playAfterDownloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", selectedItem.uri);
                                    playAfterDownloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", true);
                                    playAfterDownloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    Audio628942.this.startService(playAfterDownloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Same as download-and-play but without a play intent, and AUTOPLAY false when the
                // request goes through startService.
                case PlaylistAdapter.GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                // Sends an intent for download which the Cache Service will handle once started.
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD", null,
                                        Audio628942.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);
                                Audio628942.this.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
                // Play and resume both go through playTrack, which starts the track from the
                // service's play action.
                case PlaylistAdapter.GROUP_PLAY:
                case PlaylistAdapter.GROUP_RESUME:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service is on this playlist and the selected row is
                // its current track, so pausing from another row does nothing.
                case PlaylistAdapter.GROUP_PAUSE:
                    boolean ok = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) ok = true;
                    }
                    if (ok) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio628942.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case PlaylistAdapter.GROUP_STOP:
                    ok = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) ok = true;
                    }
                    if (ok) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio628942.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset. The list is redrawn only
                // if one of these happened.
                case PlaylistAdapter.GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        ok = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            ok = true;
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // A bound cache service deletes directly; otherwise a DELETE intent starts the
                // service to handle it.
                case PlaylistAdapter.GROUP_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                // Sends an intent for deletion which the Cache Service will handle once started.
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DELETE", null,
                                        Audio628942.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", selectedItem.uri);
                                Audio628942.this.startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, including ones whose checks made them do nothing.
        return processed;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio () {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen, a now-granted permission continues with the stored
     * request into handleStoragePermission; a refusal clears it. Both values must still be set, so
     * a request already cleared by cancel is not resumed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrack != -1) {
                        handleStoragePermission(permissionRequestCode, pendingTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Handles the control bar; every service command goes through startService with the service's
     * own action strings, so it reaches the running service instance.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this screen's playlist to the service and starts the current
                    // index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null,
                                Audio628942.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio628942.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio628942.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist, previous and next are service
                    // commands; otherwise only this screen's playlist index moves and the list is
                    // redrawn to show the new current row.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getRewindAction(), null,
                                Audio628942.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getSkipAction(), null,
                                Audio628942.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Toggles between the two shuffle modes and confirms with a toast.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved dialog and menu state, then either starts loading the
     * expandable playlist or builds the fixed playlist from resource arrays.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628942_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout file, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // recyclerView is used without null checks in many methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) appLabelResId = AppLabel.getResId(this);

        boolean isGettingMetadata = false;
        // A recreated screen restores the track-info fields, the title, the refresh flags and
        // whether a metadata fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isGettingMetadata = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) isGettingMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        // A recreated screen has played its auto-play track already.
        Intent intent = getIntent();
        // autoPlayTrack is read only on a fresh start, so a screen recreated after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // When the manager is already loading or expanding, no new request is sent; the screen
        // waits for its broadcast and only shows the spinner if an expand is running.
        boolean loadingOrExpanding = Audio628942_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628942_track_types, R.array.Audio628942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, for a normal start, and 0 when a
                // track-info dialog or metadata fetch is being restored.
                loadPlaylist(!showingTrackInfo && !isGettingMetadata ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same id string and settings that expandPlaylist uses, so it needs no manager
                // round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio628942/playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio628942_track_files,
                        R.array.Audio628942_track_titles,
                        R.array.Audio628942_track_descriptions,
                        R.array.Audio628942_track_types);
                resourceBuilder.indexMode = Playlist.IndexMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored expandable and refresh flags are kept; only a fresh start
            // computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628942_track_types, R.array.Audio628942_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio628942_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent colour yet, so highlight and dim colours come from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Context menu group ids; onCreateTrackContextMenu adds items with these groups and
     * onContextItemSelected switches on them, so the two must stay in step.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs shown with showDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_GETTING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and removes the
                // dialog, so the next showDialog builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
            }

            break;


            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action sits in the toolbar when sharing is on and is removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; a spinner request that came
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running metadata fetch and drops the service reference, since callbacks may
     * still arrive after the screen is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named preferences file shared by every instance of this activity, holding the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.mivorio.dev842139.app1074899.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, with SEQUENTIAL as its default; the playlist and service values
     * are used only when no preferences object is returned. A stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode () {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default when nothing is saved.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode () {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            // Refresh saves the list's scroll position first and then re-expands the playlist from
            // its sources.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio628942.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.share: {
                String s = "";
                Intent intent;

                // A prepared service supplies the now-playing text, ignored when it equals the
                // no-track string, plus a shareable URL if the current item has one; otherwise the
                // playlist's current item is described. Empty text falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableUrl()) {
                            if (s.length() > 0) s += " ";
                            s += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        s = getListeningText(audioItem);
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;
            }

            // Repeat changes from the menu need a playlist; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            default:
                processed = false;
                break;
        }

        if (!processed) return super.onOptionsItemSelected(item);

        return processed;
    }

    /**
     * Saves the list scroll position, the player state and the current track each time the screen
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog from the stored fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is no longer meant to be shown or the view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View dialogItem = trackInfoView.findViewById(R.id.artist_heading);
                View dialogItemLine = trackInfoView.findViewById(R.id.artist_line);
                TextView dialogItemText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, divider line and text only when it has content; an
                // empty or null field hides all three views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (dialogItem != null) dialogItem.setVisibility(View.VISIBLE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.VISIBLE);
                    if (dialogItemText != null) {
                        dialogItemText.setText(trackInfoArtist);
                        dialogItemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogItem != null) dialogItem.setVisibility(View.GONE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.GONE);
                    if (dialogItemText != null) dialogItemText.setVisibility(View.GONE);
                }
                // Album
                dialogItem = trackInfoView.findViewById(R.id.album_heading);
                dialogItemLine = trackInfoView.findViewById(R.id.album_line);
                dialogItemText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (dialogItem != null) dialogItem.setVisibility(View.VISIBLE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.VISIBLE);
                    if (dialogItemText != null) {
                        dialogItemText.setText(trackInfoAlbum);
                        dialogItemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogItem != null) dialogItem.setVisibility(View.GONE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.GONE);
                    if (dialogItemText != null) dialogItemText.setVisibility(View.GONE);
                }
                // Year
                dialogItem = trackInfoView.findViewById(R.id.year_heading);
                dialogItemLine = trackInfoView.findViewById(R.id.year_line);
                dialogItemText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (dialogItem != null) dialogItem.setVisibility(View.VISIBLE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.VISIBLE);
                    if (dialogItemText != null) {
                        dialogItemText.setText(trackInfoYear);
                        dialogItemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogItem != null) dialogItem.setVisibility(View.GONE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.GONE);
                    if (dialogItemText != null) dialogItemText.setVisibility(View.GONE);
                }
                // Shoutcast
                dialogItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                dialogItemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                dialogItemText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (dialogItem != null) dialogItem.setVisibility(View.VISIBLE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.VISIBLE);
                    if (dialogItemText != null) {
                        dialogItemText.setText(trackInfoShoutcast);
                        dialogItemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogItem != null) dialogItem.setVisibility(View.GONE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.GONE);
                    if (dialogItemText != null) dialogItemText.setVisibility(View.GONE);
                }
                // Description
                dialogItem = trackInfoView.findViewById(R.id.description_heading);
                dialogItemLine = trackInfoView.findViewById(R.id.description_line);
                dialogItemText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dialogItem != null) dialogItem.setVisibility(View.VISIBLE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.VISIBLE);
                    if (dialogItemText != null) {
                        dialogItemText.setText(trackInfoDescription);
                        dialogItemText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the description
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content to move through.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dialogItem != null) dialogItem.setVisibility(View.GONE);
                    if (dialogItemLine != null) dialogItemLine.setVisibility(View.GONE);
                    if (dialogItemText != null) dialogItemText.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_GETTING_METADATA: {
                final AudioItem item = pendingTrackInfoItem;
                // Without a pending item there is nothing to fetch, so the dialog is removed in a
                // posted runnable rather than during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                    break;
                }

                // A live stream is queried only when its URI differs from the last one that
                // failed; a repeat of a failing URI shows the dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        MetadataTask.Callback callback = new MetadataTask.Callback() {

                            @Override
                            public void onFailure() {
                                // The stream's status lookup failed: it is not asked again.
                                lastBadHtml = item.uri;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run () {
                                            removeDialog(DIALOG_GETTING_METADATA);
                                            Toast.makeText(Audio628942.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onMetadataReady (DownloadResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                        };

                        pendingTrackInfoItem = item;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    break;
                }

                // Non-stream items use a file-descriptor task for assets and a URL task for
                // everything else; both report through the same callback.
                pendingTrackInfoItem = item;
                MetadataTask.Callback callback = new MetadataTask.Callback() {

                    @Override
                    public void onFailure() {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run () {
                                    removeDialog(DIALOG_GETTING_METADATA);
                                    Toast.makeText(Audio628942.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onMetadataReady (DownloadResult metadata) {
                        showTrackInfo(item, metadata);
                    }

                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String assetFileName = item.uri;
                        String subpath = playlist.folder;
                        // Asset paths are prefixed with the playlist folder when it is set, for
                        // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (subpath != null && !"".equals(subpath)) assetFileName = subpath + "/" + assetFileName;
                        AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_METADATA);
                                    Toast.makeText(Audio628942.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    UrlMetadataTask task = new UrlMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes; any shuffle mode
     * other than SEQUENTIAL checks the shuffle-on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem checkedItem = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        checkedItem = sub.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        checkedItem = sub.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem checkedItem = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission sets the sound for the track stored by handleStoragePermission;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case PERMISSIONS_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared whatever the outcome, so a later result cannot act on an
        // old track.
        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Coming back to the screen re-runs whichever step the manager last finished: an expanded list
     * is expanded again and a saved one is reloaded if not older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio628942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View dialogItem = trackInfoView.findViewById(R.id.scrollview);
            if (dialogItem != null) {
                trackInfoScrollY = dialogItem.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags let onCreate put the refresh spinner, the expandable state and the title
        // back after recreation.
        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(StatusText, statusText);
    }

    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String StatusText = "StatusText";

    /**
     * On connect the screen and service agree on one playlist: an empty service gets this screen's
     * list, and a service already holding the same playlist gives its object to the screen and the
     * adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef, and get may return null, which is
            // why the rest of this method still checks audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Adopt the service playlist when it is the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch track or pending first-track play is started here, once the service
                // exists; each is cleared so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to "audio_cache.dat", merges the per-screen cache file
     * into it, and a TrackCacheTask reconciles the cache statuses of this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628942_cache.dat");
            cacheTask = new TrackCacheTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheTask.activity = Audio628942.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Binds the player and cache services once per start and registers each receiver only if it is
     * not already registered, then refreshes the controls from whatever state is known.
     */
    @Override
    public void onStart () {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // The START intent binds with auto-create, so the service exists even when nothing is
        // playing yet.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1074899.audio.action.START", null,
                    Audio628942.this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent starts it,
     * so the manager finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.SAVE", null,
                Audio628942.this, Audio628942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628942_playlist.json");
        Audio628942_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop () {
        super.onStop();

        // No save is sent while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable) {
            if (!Audio628942_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending or disconnected is unbound too. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the view references makes the next refresh look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Builds the adapter on the first call and afterwards gives the existing adapter the new
     * playlist, then restores the scroll position and handles a pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        boolean setupAdapter = recyclerView.getAdapter() == null;
        if (setupAdapter) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio628942.this, Audio628942.this, Audio628942.this,
                    playlist,
                    R.layout.audio_list_row_audio628942);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSelf = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused here is not interrupted.
                // autoPlayTrack is cleared either way, so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelf)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                boolean playingSelf = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelf)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is no flag to clear.
                return;
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * Scrolls to the index stored under "listIndex" by saveListState, or to the top when none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIx);
            }
        }
    }

    private void saveListState () {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 means the swatch gave no primary colour, and the control bar keeps its background.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Highlight comes from the accent when one is given, otherwise from the toolbar theme's
     * primary text colour; dim is the theme's secondary text colour derived from it. Play, pause,
     * previous, next and the texts get the highlight, while the shuffle and repeat indicators
     * start dim.
     */
    private void applyThemeColors (int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                highlightColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            highlightColor = accentColor;
        }
        dimColor = highlightColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the id, modes and owner,
     * then asks it to fill that playlist from the resource arrays and save it to the playlist
     * file; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628942_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio628942/playlist_3";
        builder.indexMode = Playlist.IndexMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628942_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628942_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628942_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628942_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628942_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628942_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628942.PlaylistManager.action.LOAD", null,
                Audio628942.this, Audio628942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628942_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean hasRefreshAction () {
        return refreshMenuItem != null;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction () {
        if (hasRefreshAction()) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet, so start the progress once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared whether or not a menu item exists.
     */
    private void hideRefreshAction () {
        if (hasRefreshAction()) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before Android M apps hold write-settings access from their manifest, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track position is used as every item id, and onContextItemSelected reads it back with
     * getItemId.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            contextMenu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            boolean hasPhoneRadio = hasPhoneRadio();
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setAsRingtoneOrSound.
            if (hasPhoneRadio) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            contextMenu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stopping the blinker could leave the time hidden mid-blink, so the text is made visible
     * again.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rebuilds the seek bar, times, title and buttons from the service when it is playing this
     * screen's playlist, and resets them all otherwise.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or the title
                    // still says no-track, so an error or status message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; a drag seeks the service only while it
                // plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * May be called from a metadata task's callback, so the pending state is cleared at once and
     * the dialog swap is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_METADATA);

                    String shoutcast = "";
                    // An exact reference match with DownloadResult.empty() counts as having no
                    // metadata.
                    if (metadata != null && metadata != DownloadResult.empty()) {

                        String br = System.getProperty("line.separator");

                        // A song title from the metadata is added under the track title after a
                        // blank line, for example "Radio" followed by two line separators and
                        // "Song".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + br + br + metadata.getSongTitle() : item.title;

                        // A non-zero status shows the online text, zero the offline text; listener
                        // counts and bitrate follow on separate lines.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + br + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Only title, stream status and description are shown; artist, album and year
                    // are always empty here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI or the one that failed last returns false, so metadata is fetched only for
     * streams that have not just failed.
     */
    private boolean isNewBadHtml (String html) {
        if (html == null || html.equals(lastBadHtml)) return false;
        return true;
    }

    /**
     * True only when the cache service is bound and the named file exists at the path it reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Makes sure the service playlist is still valid and fixes it if not.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The field playlist has already been set to loadedPlaylist by both callers, so the
        // matches check compares the service's list with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    // When the service is playing some other playlist, the loaded list is not
                    // pushed to it.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the item actually
                    // playing; otherwise the index is looked up in the loaded list, first by item
                    // and then by URI, so a reordered or edited list still points at the playing
                    // track.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the loaded list's rows show it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that brings cache entries in line with the network and with what the service
     * is playing. It returns a Boolean that is true when any entry changed, and onPostExecute
     * redraws the list only then.
     */
    final class TrackCacheTask extends AsyncTask {
        Audio628942 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean processed = false;

            // Without a playlist or cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.audioCacheService == null) return processed;

            boolean wifiOrEthernetConnected = ConnectivityUtil.isWifiOrEthernetConnected();
            boolean allowDownloading = ConnectivityUtil.isMobileDownloadAllowed();

            if (activity.audioService != null) {
                boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // For another playlist the current item is an empty item, and isCurrent is also
                // gated on isThisPlaylist below.
                AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        final boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry stays pinned only while Wi-Fi or Ethernet is up and
                            // its file exists. An unpinned downloaded entry is pinned under those
                            // same conditions and otherwise reset to NONE, so a download whose
                            // file vanished is offered again.
                            if (cacheItem.pinned) {
                                if (!(wifiOrEthernetConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    processed = true;
                                }
                            } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                if (wifiOrEthernetConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.NONE);
                                }
                                processed = true;
                            }

                            CacheItem.ItemStatus status = cacheItem.status;
                            // Queued items start downloading only when mobile downloading is
                            // allowed, and never for live streams or items that cannot be cached.
                            if (allowDownloading && status == CacheItem.ItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) &&
                                    (!isThisPlaylist || !isCurrent)) {
                                // Stop the playing status of anything except the current track
                                activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
                                processed = true;
                            }
                        }

                        // Only the current track of the service's playlist gets its live status
                        // written below.
                        if (!isThisPlaylist || !isCurrent) continue;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.PLAYING);
                            }
                            processed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.PAUSED);
                            processed = true;
                        }
                    }
                }
            } else {
                // Without the player service only the pinned and downloaded rules are applied; no
                // playing statuses change.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                if (!(wifiOrEthernetConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    processed = true;
                                }
                            } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                if (wifiOrEthernetConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.ItemStatus.NONE);
                                }
                                processed = true;
                            }
                        }
                    }
                }
            }

            return processed;
        }

        /**
         * Runs on the main thread; a cancelled task or one that changed nothing leaves the list as
         * it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean processed = (Boolean)result;
            if (!isCancelled() && processed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
