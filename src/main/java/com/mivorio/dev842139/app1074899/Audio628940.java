/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, skip, seek, shuffle and repeat requests to a bound
 * AudioService, mostly by starting that service with action intents. onStart binds AudioService
 * and AudioCacheService and registers four local broadcast receivers, and onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters, so every path that
 * touches audioService or audioCacheService has to allow for null. The screen and the service each
 * hold a Playlist, and the code keeps them in step through isSamePlaylist checks: it adopts the
 * service's instance when the two match and hands over its own when the service has none.
 * Long-press menus set ringtones, share, manage cache downloads and open a track info dialog,
 * which runs a metadata lookup behind a progress dialog and survives recreation through the saved
 * instance state.
 */
package com.mivorio.dev842139.app1074899;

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
import android.support.v4.content.ContextCompat;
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
 * Audio playlist screen with player controls.
 */
public class Audio628940 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so one checker serves every instance of the screen; isParentReachable passes it this
     * activity and the "material" key and returns its answer.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    private static boolean firstRun = true;
    /**
     * Resource id of the app label, -1 until onCreate resolves it once through AppLabel.getResId;
     * both share paths use it for the fallback text when a track yields no description.
     */
    int appLabelResId = -1;
    /**
     * The four receivers are created and registered on the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so a null field means not registered, and the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Ringtone request held across the permission dialog or the system write-settings page: 1
     * means ringtone, 2 notification sound and 3 alarm sound, matching the context menu group ids,
     * and -1 means nothing is pending. Every end of the flow, whether granted, denied or
     * cancelled, puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index paired with permissionRequestCode; onRequestPermissionsResult passes it to
     * setAsRingtone, so it has to be set before a permission request goes out. -1 means none.
     */
    private int pendingTrackIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls. The 0xDF alpha makes the default white about 87 percent opaque
     * (223 of 255); applyThemeColors replaces it from the toolbar theme or the palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are off; applyThemeColors derives it from
     * activeColor, or leaves it equal to activeColor when no toolbar theme is set.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. bindRequested is
     * set as soon as bindService is called, so onStart does not bind twice while a connection is
     * still on its way, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Playlist playlist;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; lookup callbacks go through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever runs first
     * with both a playlist and a bound service, onServiceConnected or refreshList, uses it and
     * resets it to -1, so it is acted on at most once per fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * A new task is created on each cache service connection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description; onSaveInstanceState reads it from
     * the scroll view while the dialog is open, and onPrepareDialog scrolls back to it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. onPrepareDialog hides a section whose text is null or
     * empty, so showTrackInfo blanks artist, album and year to keep only title, status and
     * description.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog should start or keep a
     * lookup; it is parcelled into the saved state so that a recreated screen starts the lookup
     * again, and each callback or cancel resets it to null.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and from onDestroy;
     * callbacks clear it before acting.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose lookup failed; isNewBadHtml compares against it so the
     * same stream is not queried again and its dialog opens without status. Volatile because the
     * failure callback writes it while the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager service, loaded from or expanded
     * into Audio628940_playlist.json, rather than built in onCreate from the resource arrays; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner once the item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only an expandable playlist turns it on.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item from the last menu creation, null when the item was removed or no menu exists
     * yet; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is open. It is saved so onPrepareDialog refills the dialog after
     * recreation, and onCreate uses it to ask the manager for a playlist with a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on every connection. It takes the service out of the binder, refreshes the seek
        // bar, then reconciles playlists: a service with no tracks is given this screen's
        // playlist, and a service already on the same playlist lends its own instance to the
        // screen and adapter so both share one current index and state. A pending auto-play track
        // or refresh then starts playback.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read with get(), and every later use below checks audioService for
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarUi();
            // A service already paused on this playlist makes the current time blink, just as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The retry counter is zeroed and setResumePlayback(false) applied whenever
                    // the service is given or keeps this screen's playlist here.
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later index moves, shuffles and state
                    // changes made by either side are seen by both; the adapter is pointed at the
                    // same object so rows show the service's current track.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An auto-play request wins over refreshPending, and both are cleared here so
                // refreshList does not start a track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Both indicators follow getShuffleMode and getRepeatMode, which prefer the stored
            // preferences and fall back to the playlist and then the now-bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at the shared audio_cache.dat, folds in the entries of the
        // screen's own Audio628940_cache.dat through mergeAndDelete, and only after that call
        // returns starts CacheSyncTask to reconcile the rows.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628940_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio628940.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    /**
     * Each run flips the current-time text between shown and hidden, which makes it blink while
     * paused; it does nothing until setCurrentTimeText has found the view, and hideTrackProgress
     * stops it and leaves the text shown.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself on pause or stop; updateSeekBarUi starts it again. A position of
     * -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int playerPosition = audioService.getCurrentPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));
                } else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus bracketed details, year, album and artist
     * in that order, comma-separated, whichever are non-empty, so title Song, year 1999 and artist
     * Band give Song (1999, Band). A shareable URL is appended after a space. With no title the
     * URI alone is used; with neither, the result is empty and not wrapped in listening_to,
     * letting callers substitute the app label.
     */
    private String describeItem(AudioItem currentItem) {
        String listening_to = "";
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            String year = currentItem.year;
            boolean hasYear = year != null && year.length() > 0;
            String album = currentItem.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = currentItem.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String track = currentItem.title;
            if (hasYear || hasAlbum || hasArtist) {
                track += " (";
                if (hasYear) {
                    track += year;
                    if (hasAlbum) {
                        track += ", " + album;
                    }
                    if (hasArtist) {
                        track += ", " + artist;
                    }
                } else if (hasAlbum) {
                    track += album;
                    if (hasArtist) {
                        track += ", " + artist;
                    }
                } else if (hasArtist) {
                    track += artist;
                }
                track += ")";
            }
            if (currentItem.isShareableUrl()) {
                if (track.length() > 0) {
                    track += " ";
                }
                listening_to = track + currentItem.uri;
            } else {
                listening_to = track;
            }
        } else if (currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0) {
            listening_to = currentItem.uri;
        }
        return listening_to.length() == 0 ? "" : getString(R.string.listening_to, listening_to);
    }

    /**
     * Second step of setting a sound, after write-settings access: if storage writing is already
     * granted it applies the sound at once and clears the pending request; otherwise it asks for
     * WRITE_EXTERNAL_STORAGE with the code as request code, first explaining why when the system
     * says a rationale is due, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int permissionRequestCode, final int trackIndex) {
        boolean showRationale;
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        switch (permissionCheck) {
            case PackageManager.PERMISSION_GRANTED:
                switch (permissionRequestCode) {
                    case 1:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                }
                this.permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            default:
                // True after the user denied the permission once without choosing never to be
                // asked again, so the explanation dialog comes before the second request.
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                if (showRationale) {
                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio628940.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio628940.this.permissionRequestCode);
                                    break;
                                // Declining or cancelling drops the pending request so a later
                                // permission result cannot act on a stale track index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio628940.this.permissionRequestCode = -1;
                                    Audio628940.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio628940.this.permissionRequestCode = -1;
                            Audio628940.this.pendingTrackIndex = -1;
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                }
        }
    }

    /**
     * Asks the playlist manager service to load Audio628940_playlist.json, passing maxAgeMillis
     * for it to judge the saved copy; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist. Callers pass 0 while
     * track info is involved and 86,400,000, which is 1000*60*60*24 or one day, otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.action.LOAD", null,
                this, Audio628940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628940_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows track info in a dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the lookup state first, so the progress dialog's cancel listener finds no task,
        // then does all dialog work in a posted runnable because this is reached from lookup
        // callbacks. The progress dialog is removed and dialog 2 is filled from the fields and
        // shown.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // A null or empty result means no stream status, so only the item title is
                    // used. Otherwise the fetched song title goes under the item title after a
                    // blank line, e.g. Radio, an empty line, then Now Playing Song, and the status
                    // block lists online or offline, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (result != null && result != DownloadResult.empty()) {
                        String divider = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + divider + divider + result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += divider +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners);
                        status += divider +
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += divider +
                                getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += divider +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = status;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // New info starts at the top; only a recreated dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, then to the service's, reshuffling the
     * service's only when its order differs from the screen's, so a shared instance already
     * shuffled above is not shuffled twice. The mode is saved under PLAYLIST_MODE, which
     * getShuffleMode reads first, and a toast appears only for a non-empty message: the indicator
     * passes one, the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it active; any other mode restores the plain
     * shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Repeat one swaps in the repeat-one icon; repeat all and off use the plain icon, tinted
     * active for all tracks and inactive for off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service first, then on the screen's playlist, redraws the indicator and
     * stores it under REPEAT_MODE, which getRepeatMode reads first; the toast rule is the same as
     * in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so each caller switches on which; dismissing with back or
     * a tap outside calls only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder bldr = new android.support.v7.app.AlertDialog.Builder(this);
        bldr.setMessage(message);
        bldr.setPositiveButton(android.R.string.ok, clickListener);
        bldr.setNegativeButton(android.R.string.cancel, clickListener);
        bldr.setOnCancelListener(cancelListener);
        bldr.create().show();
    }

    /**
     * False for null and true for any URI other than the one recorded as failing, e.g. after
     * stream A fails, asking for A gives false and asking for B gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this screen's playlist, otherwise play. The buttons are looked up on first use and cached.
     */
    private void updateControls(boolean playing) {
        final boolean relevant = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (relevant) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (relevant) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is made on first use and its text replaced afterwards, so quick taps on shuffle or
     * repeat update the shown message instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings: after confirmation
     * it opens the system write-settings page for this package with request code 50, and
     * onActivityResult resumes with requestRingtonePermission using the stored code and index.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074899"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds a row's long-press menu. The group id names the action, 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share, and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
     * also needs a device with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628940_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index; -1 comes from items not added with a position, which
        // go to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    // Writing system settings is checked first and storage second, so on API 23
                    // and later a user may pass through the settings page and then a permission
                    // dialog.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(playlistIndex);
                        if (currentItem != null) {
                            String listening_to = describeItem(currentItem);
                            // An item with neither title nor URI yields empty text; the app label
                            // then fills listening_to instead.
                            if (listening_to.length() == 0) {
                                listening_to = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Get track info
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog for
                        // that dialog starts the actual lookup.
                        pendingInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                // Download then play: a PendingIntent wraps a PLAY request to AudioService for
                // this index, carrying the playlist id, the manager's action prefix, the title and
                // a second PendingIntent that reloads the playlist file, and the cache service
                // receives it with the download. Only cacheable items that are not live streams
                // qualify.
                if (playlist != null) {
                    AudioItem ait = playlist.getItem(playlistIndex);
                    if (ait != null && ait.isCacheable() && !ait.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // since the system hands back an existing PendingIntent whose request code
                        // and intent match, with its older extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = ait.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1074899.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628940_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628940_PlaylistManager.createLoadIntent(this, "Audio628940_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ait.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", ait.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD:
                // Plain download with the same cacheable and non-live checks, sent with AUTOPLAY
                // false when the cache service is not bound.
                if (playlist != null) {
                    AudioItem ait = playlist.getItem(playlistIndex);
                    if (ait != null) {
                        if (ait.isCacheable()) {
                            if (!ait.type.isLiveStream()) { // not streaming
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(ait.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", ait.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; while it is unbound the entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ait = playlist.getItem(playlistIndex);
                    if (ait != null) {
                        audioCacheService.cancelDownload(ait.uri);
                    }
                }
                break;
            // Play and resume share one path through playTrack.
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME:
                playTrack(playlistIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case PlaylistAdapter.GROUP_PAUSE:
                // Pause and stop act only when the tapped row is the current track of the playlist
                // the service holds; the request goes to the service as its pause or stop action
                // intent.
                if (audioService != null && playlist != null) {
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex);
                    if (isActiveTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex);
                    if (isActiveTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_RESTART:
                // Restart: on the active track the service seeks to 0 and the saved progress for
                // its URI is zeroed; on another track only the saved progress is zeroed, which
                // needs the cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex);
                    if (isActiveTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        needsRefresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
                            needsRefresh = true;
                        }
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_DELETE_FROM_CACHE:
                // Removes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem ait = playlist.getItem(playlistIndex);
                    if (ait != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(ait.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app1074899.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", ait.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Every matched group reports the item as handled, even when its guards let nothing
        // happen.
        return true;
    }

    /**
     * Sets up the screen in order: inflate the controls stub, wire the buttons that live in it,
     * set up the list, restore saved state, read an auto-play request, then load, expand or build
     * the playlist. The buttons can only be found after inflation, and the list needs its layout
     * manager before refreshList attaches an adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628940_activity_title);
        // The stub's layout becomes the player controls; setInflatedId(NO_ID) lets the inflated
        // root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        // No adapter yet; refreshList attaches one once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getResId(this);
        }

        // Restores the track info and menu state saved by onSaveInstanceState under the same keys.
        // trackInfoPending becomes true when the info dialog was open or a lookup was underway.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key is LastBad7Html in both places; renaming it in only one would lose the
            // value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner and refresh item state come back so onCreateOptionsMenu recreates them as
            // they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to auto-play, e.g. when started from a notification. A recreated screen has
        // played it already.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading, no second request is made and PlaylistManagerReceiver
        // takes the result broadcast.
        if (!Audio628940_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628940_track_types,
                    R.array.Audio628940_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero when the info dialog is open or pending, one day (86,400,000 ms) otherwise.
                long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built right here from the four resource
                // arrays, with the same id expandPlaylist uses and the stored shuffle and repeat
                // modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628940/playlist_2";
                expander = expander.addTracks(this, R.array.Audio628940_track_files,
                        R.array.Audio628940_track_titles,
                        R.array.Audio628940_track_descriptions,
                        R.array.Audio628940_track_types);
                expander.indexMode = Playlist.IndexMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load already running: on a fresh start expandability is worked out again, since no
            // saved value exists, while a recreated screen keeps the restored one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628940_track_types,
                        R.array.Audio628940_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets the spinner, deferred until the menu exists.
            if (Audio628940_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady brings a swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog around trackInfoView, kept in the
     * field for onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate progress
     * dialog. Each is created once until removeDialog drops it, and onPrepareDialog fills or
     * starts it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progDialog;
        switch (id) {
            case 2:
                // Metadata
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears the flag so the dialog is not restored
                        // or refilled later.
                        showingTrackInfo = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return alertDialogBuilder.create();
            case 3:
                // Progress dialog
                progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so the next request creates and prepares a fresh one; with no task the dialog
                // just closes.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings page: with access granted and a request stored, the flow
     * moves on to the storage permission; without access the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this screen's playlist,
     * so playback from another screen leaves these controls alone. A state change updates title,
     * buttons, seek bar and blinking and then redraws every row; position, now-playing text and
     * error broadcasts update single widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name, so a missing or unknown STATE extra throws
                // here.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing already shows pause, stops blinking and resets the bar and time to
                    // zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        hideTrackProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarUi();
                        updateControls(true);
                        hideTrackProgress();
                        break;
                    // Paused swaps back to play and makes the time blink until the next state
                    // change stops it.
                    case Paused:
                        updateControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped resets bar and time and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        hideTrackProgress();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so every state change redraws the list.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the service, 0 when missing, moves the bar and the time
                // text; it is ignored before the seek bar is found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. A real title arriving while the service is stopped
                // and the title line shows something other than no_track blanks the line instead,
                // e.g. Song A showing, service stopped, text Song B gives an empty title.
                String msg = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev842139.app1074899.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.mivorio.dev842139.app1074899.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title as
                // it is.
                String msg = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives the two result broadcasts of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show each track's download state, so the list is redrawn as it changes.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Takes results from the playlist manager service. A loaded or expanded playlist replaces the
     * screen's playlist with the manager's current one, gets the stored modes, passes through
     * setPlaylistFromService and is redrawn; nothing loaded leads to expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, since it compares the service's playlist
                // with the old screen playlist: true when the service has none or holds this same
                // playlist.
                boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist newPlaylist = Audio628940_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager; the expanded branch
                    // skips this because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports nothing loaded, the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist newPlaylist = Audio628940_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Background pass that brings each playlist row's cache entry in line with the files on disk,
     * the connection type and the service's playback, returning true when rows should be redrawn.
     * owner has to be set before execute, since every step reads its playlist and services.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio628940 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens on the UI thread and is skipped once the task was cancelled, as
            // onStop does.
            final Boolean refreshList = (Boolean) result;
            if (!isCancelled()) {
                if (refreshList) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] cacheParams) {
            // Runs only with a playlist and a bound cache service. With AudioService bound it also
            // sets PLAYING, STREAMING, PAUSED and STOPPED marks; without it only pinned and
            // downloaded entries are checked.
            boolean refreshList = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean wifiOrEthernetConnected = ConnectivityUtil.isWifiOrEthernetConnected();
                boolean isMobileDownloadAllowed = ConnectivityUtil.isMobileDownloadAllowed();
                if (owner.audioService != null) {
                    boolean haveCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and haveCurrentPlaylist guards each later use of the match.
                    AudioItem currentItem = haveCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked per row so a cancel from onStop ends the pass early.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem playlistItem = owner.playlist.getItem(track);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean currentPlaylistItem
                                    = playlistItem.matches(currentItem);
                            // Only rows that already have a cache entry are reconciled here; the
                            // playback marks further down apply to the current row either way.
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A pin stays only on a Wi-Fi or Ethernet connection and while
                                // the cached file still exists. Otherwise it is dropped and the list is
                                // redrawn.
                                if (cacheItem.pinned) {
                                    boolean validPin = false;
                                    if (wifiOrEthernetConnected) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String targetPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File targetFile = new File(targetPath);
                                            if (targetFile.exists()) {
                                                validPin = true;
                                            }
                                        }
                                    }
                                    if (!validPin) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists on a Wi-Fi or Ethernet connection; otherwise,
                                    // including any time without such a connection, it falls back
                                    // to NONE. Either way the rows are redrawn.
                                    boolean validDownload = false;
                                    if (wifiOrEthernetConnected) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String targetPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File targetFile = new File(targetPath);
                                            if (targetFile.exists()) {
                                                validDownload = true;
                                            }
                                        }
                                    }
                                    if (!validDownload) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setPinned(uri, true);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.ItemStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading only when mobile downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (isMobileDownloadAllowed && cacheStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (playlistItem.isCacheable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile(playlistItem.uri);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.ItemStatus.PLAYING
                                        || cacheStatus == CacheItem.ItemStatus.STREAMING) {
                                    // Playing or streaming marks on rows that are not the
                                    // service's current track turn into STOPPED.
                                    if (!haveCurrentPlaylist || !currentPlaylistItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (haveCurrentPlaylist && currentPlaylistItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without AudioService a valid pin is skipped, and so is any entry neither
                    // pinned nor downloaded; every other cached entry has been changed and sets
                    // refreshList.
                    int trackCount = owner.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem playlistItem = owner.playlist.getItem(track);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean validPin = false;
                                    if (wifiOrEthernetConnected) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String targetPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File targetFile = new File(targetPath);
                                            if (targetFile.exists()) {
                                                validPin = true;
                                            }
                                        }
                                    }
                                    if (!validPin) {
                                        owner.audioCacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean validDownload = false;
                                    if (wifiOrEthernetConnected) {
                                        if (owner.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String targetPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File targetFile = new File(targetPath);
                                            if (targetFile.exists()) {
                                                validDownload = true;
                                            }
                                        }
                                    }
                                    if (!validDownload) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setPinned(uri, true);
                                    }
                                } else {
                                    continue;
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refreshList);
        }
    }

    /**
     * Dispatches the control bar taps. Play hands this screen's playlist to the service and starts
     * from the playlist's current index, 0 without a playlist; pause and stop send the service's
     * actions. Previous and next go to the service only while it holds this playlist; otherwise
     * they just move this playlist's cursor and redraw, so the next play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio628940.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0); // start from current position
                    playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle; repeat cycles off, one track,
                // all tracks and back to off, each step with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Share is pinned to the bar with its icon when enabled and removed otherwise. The refresh
     * item is kept only for expandable playlists, and a spinner requested before the menu existed
     * starts now. The superclass's three-argument onCreateOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference; what must
     * survive recreation was already written by onSaveInstanceState.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // Before the service has a prepared track the share text describes this playlist's
                // current item; afterwards it uses the service's now-playing text, unless that is
                // no_track, plus the URL of a shareable item, e.g. text Song and a stream URL give
                // listening_to(Song), a space and the URL.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Menu shuffle entries change the mode without a toast and leave handled false, so the
            // superclass sees them too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries need a playlist, unlike the indicator, and also change the mode
            // without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and the playlist cursor on every pause, so refreshList can restore the
     * scroll later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        if (retainingInstance) {
            retainingInstance = false;
        }
    }

    /**
     * Fills a managed dialog before each show. For 2 each section, artist, album, year, status and
     * description, with its heading and rule line, is shown only when its text is non-empty, and
     * the title falls back to track_has_no_title. For 3 it starts the lookup that fits the item:
     * MetaShoutcastTask for live streams, AssetMp3MetaTask for assets, MetaResourceTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String msg;
        switch (id) {
            case 2:
                // Metadata
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        msg = infoTitle;
                        if (msg == null || msg.length() <= 0) {
                            msg = getString(R.string.track_has_no_title);
                        }
                        tv.setText(msg);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTv = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null) {
                            artistTv.setText(infoArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTv != null) {
                            artistTv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null) {
                            albumTv.setText(infoAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTv != null) {
                            albumTv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null) {
                            yearTv.setText(infoYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTv != null) {
                            yearTv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTv = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setText(infoShoutcast);
                            shoutcastTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null) {
                            descriptionTv.setText(infoDescription);
                            descriptionTv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text is laid
                                // out; ScrollView clamps scrollTo to the content size, which is
                                // not yet final here.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTv != null) {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Progress dialog
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    // A live stream that failed before skips the query and opens the dialog
                    // without status.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataCallback callback = new MetadataCallback() {
                                @Override
                                public void onResult(int responseCode) {
                                    // The task is kept in a local before infoTask is cleared, so
                                    // its result can still be read with get(); if get throws, the
                                    // empty result is used.
                                    MetadataTask task = infoTask;
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    // On success the info dialog replaces the progress dialog and
                                    // shows the status the task read. On failure the progress
                                    // dialog is removed, the stream recorded in lastBadHtml and a
                                    // toast shown.
                                    if (responseCode == MetadataCallback.metaResponseOk) {
                                        DownloadResult result = DownloadResult.empty();
                                        try {
                                            result = (DownloadResult) task.get();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        showTrackInfo(item, result);
                                    } else if (handler != null) {
                                        lastBadHtml = item.uri;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio628940.this, R.string.unable_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            MetaShoutcastTask shoutcastTask = new MetaShoutcastTask(callback);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onResult(int responseCode) {
                                infoTask = null;
                                pendingInfoItem = null;
                                // On success the dialog is filled from the item itself with an
                                // empty result.
                                if (responseCode == MetadataCallback.metaResponseOk) {
                                    // Tags carry no stream status.
                                    showTrackInfo(item, DownloadResult.empty());
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio628940.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMp3MetaTask assetTask = new AssetMp3MetaTask(callback);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist's folder when it has one: folder
                                // music and URI a.mp3 open music/a.mp3, while an empty or null
                                // folder opens the URI as is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state and, on
                                // the main thread, removes the progress dialog and shows the
                                // failure toast.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio628940.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            MetaResourceTask resourceTask = new MetaResourceTask(callback);
                            infoTask = resourceTask;
                            resourceTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, as when the dialog is restored without a lookup: the
                    // progress dialog is removed in a posted runnable, after this preparation
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than one or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode curMode = getShuffleMode();
                menuItem = submenu.findItem(curMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode curMode = getRepeatMode();
                int resID;
                switch (curMode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        resID = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(resID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestRingtonePermission used, and a grant applies that sound
     * type to pendingTrackIndex. The stored request is cleared afterwards whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable playlist, the manager's last status picks
     * the action: EXPANDED expands again from resources, SAVED reloads with a one-day limit, and
     * any other status does nothing. AdManager.resetAdState runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio628940_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending lookup item, the failed stream, the info dialog
     * flag, its texts and scroll offset, the menu and spinner flags and the title text. The scroll
     * offset is written only while the dialog is open with its view, so onCreate's default of 0
     * applies otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless bound or a bind is pending, binds the cache
     * service, registers the four receivers and refreshes the seek bar. audioService is not
     * cleared by onStop, so after a restart updateSeekBarUi can show that service's state before
     * onServiceConnected runs again.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev842139.app1074899.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true when the bind was accepted, so the flag is true before
            // onServiceConnected runs and a second onStart does not bind again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updateSeekBarUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached title and seek
     * bar views are dropped so they are looked up again, and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio628940_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; bodyTextRGB becomes the active tint,
     * and applyThemeColors takes -1 there as a request for the toolbar theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int bodyTextRGB) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps start that track; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Settings file holding REPEAT_MODE and PLAYLIST_MODE, opened by name; the list position goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1074899.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first: loadRepeatMode returns null only when getPrefs does, so normally
     * the saved mode, or OFF when nothing is saved, wins over the playlist's and the service's.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName;
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName;
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The playlist travels through Audio628940_PlaylistManager.setCurrentPlaylist, not the intent,
     * which names only the file; it is published before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.action.SAVE", null,
                this, Audio628940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628940_playlist.json");
        Audio628940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Despite the name, true whenever the service holds this screen's playlist, whether playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only a phone type of NONE means none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Picks tints and applies them to the controls. A color of -1 takes the active tint from the
     * toolbar theme's primary text color; any other value is used as is. The inactive tint is the
     * theme's secondary text color derived from the active one, or the active one when no toolbar
     * theme exists. Play, pause, previous, next, title and both times get the active tint, shuffle
     * and repeat the inactive one until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeRes;
        int baseColor;
        ImageView iconView;
        // With -1 and no toolbar theme, activeColor keeps its previous value.
        if (color == -1) {
            toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarContext = ThemeUtils.themedContext(this, toolbarThemeRes);
                baseColor = ThemeUtils.primaryTextColor(toolbarContext);
                activeColor = baseColor;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarThemeRes);
            baseColor = ThemeUtils.secondaryTextColor(toolbarContext, activeColor);
            inactiveColor = baseColor;
        }
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTv = (TextView) findViewById(R.id.track_title);
        if (titleTv != null) {
            titleTv.setTextColor(activeColor);
        }
        TextView currentTimeTv = (TextView) findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTv = (TextView) findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, an item that is not
     * a live stream and, for the ringtone type, a device with telephony, toasting the first
     * failure; then SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        String typeStr = getTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen have labels; any other throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resID);
    }

    /**
     * The view is looked up on first use and cached; unlike the title view and seek bar, onStop
     * does not clear it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the Stopped
     * checks see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes index current in the screen's playlist, then asks the service to play it with the play
     * action. Nothing is sent when the adapter has no item there, as before refreshList attached
     * one, or when the service object is not known yet; then only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePlayback(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio628940.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // A known but unbound service, as after onStop, is bound again with the play
                // intent; a bound one gets its seek bar refreshed right away.
                if (!serviceBound) {
                    // bind to service
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarUi();
                }
            }
        }
    }

    /**
     * Attaches the adapter on first use and repoints it afterwards, restores the scroll, then uses
     * up a pending auto-play or refresh. Playback starts only when the service is stopped, or
     * paused on another playlist, so a track of this playlist that is playing or paused keeps
     * going; e.g. auto-play 2 with the service paused on this playlist plays nothing, yet the
     * request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio628940));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean needsSync;
            if (autoPlayTrack >= 0) {
                needsSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needsSync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else {
                if (refreshPending) {
                    needsSync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !needsSync)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * NO_POSITION, which is -1, is saved as 0; the playlist's player state and current index are
     * written alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, but only once setCurrentTimeText has found the
     * view.
     */
    private void hideTrackProgress() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings bar, times, title and buttons in line with the service. While the service holds this
     * playlist the bar is enabled, and for a prepared track gets the duration as maximum, the
     * position and total time, a title when none is set, and a running progressUpdater if playing.
     * Otherwise everything is reset, the title shows no_track and rows are redrawn.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A title already set is kept unless it is the no_track text or the title view was
                // dropped by onStop or playTrack.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String status = audioService.getNowPlayingText();
                    setTrackTitle(status);
                }
                int position = audioService.getCurrentPosition();
                String msg;
                if (position != -1) {
                    seekBar.setProgress(position);
                    msg = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    msg = "0:00";
                }
                setCurrentTimeText(msg);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    msg = TimeFormatter.format(duration);
                } else {
                    msg = "0:00";
                }
                setTotalTimeText(msg);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each call; only user drags seek, and only while the
            // service holds this playlist, though the time text follows the thumb whenever the
            // service is known.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Not used
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Not used
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            updateControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTrackProgress();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist built without addTracks, carrying the shared id and the stored modes,
     * is published first through setCurrentPlaylist. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628940.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628940/playlist_2";
        expander.indexMode = Playlist.IndexMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio628940_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628940_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628940_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628940_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628940_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628940_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Gives the service a new instance of the playlist while keeping its position; both callers
     * have already set playlist to newPlaylist. With no service playlist the new one is handed
     * over as is, and a service holding a different playlist is left alone. Otherwise, unless the
     * service's playlist matches the new one, the current index is carried over, rebuilt from the
     * service's current item when the index is -1 or points elsewhere; the player state is copied
     * and the service takes the new playlist.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService == null) return;
        if (newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // E.g. service index -1 with item X current and X at position 5 of the new
                // playlist: indexOf gives 5. If X is not found as an item its URI is tried, and an
                // index the new playlist rejects leaves its own index alone.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Service index is missing or points to the wrong track
                    int newIndex;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newIndex = newPlaylist.indexOf(currentItem);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                    currentIndex = newIndex;
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }
}
