/*
 * Presents a playlist of audio tracks and drives their playback through a bound AudioService, with
 * an AudioCacheService for downloads and a playlist manager service that loads, expands and saves
 * the list. Bindings to both services and the four local broadcast receivers last from onStart to
 * onStop. The playlist either is built at once from track resource arrays in onCreate or arrives
 * in a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Whichever of onServiceConnected and
 * refreshList first has both a playlist and a service hands the list over and starts any requested
 * autoplay. User actions become intents sent to the services, service broadcasts update the seek
 * bar, title and play/pause buttons, and the shuffle and repeat modes persist in shared
 * preferences.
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for taps
 * and long presses, so PlaylistAdapter calls back into onTrackClick and onCreateTrackContextMenu
 * with a list position.
 */
public class Audio628937 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * The result is fixed: "Audio".toLowerCase() gives "audio", so every call returns
     * "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean featuresEnabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentReachability mivorioHelper = new MivorioActivity.ParentReachability();

    private int toolbarColor;

    /**
     * -1 means the label resource has not been resolved yet; onCreate resolves it once, and the
     * share actions use it for fallback text when no track text can be built.
     */
    int appLabelResId = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone, notification or alarm request (a TYPE_*
     * value) across the permission dialog and the write-settings screen. -1 in both means nothing
     * is pending, and every path that completes or abandons a request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private boolean paused;
    /**
     * Null while the options menu has not been built or when the menu has no refresh action;
     * showRefreshAction and hideRefreshAction test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The list the screen shows. When the service already holds the same playlist,
     * onServiceConnected swaps this reference for the service's instance so both sides work on one
     * object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether onStop
     * saves the list and whether onRestart reloads it, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created lazily by showToast and reused for each later message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons, the title and both time labels, and for
     * shuffle and repeat icons while their mode is on; applyThemeColors recomputes it.
     */
    private int accentTint = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from the toolbar theme and accentTint.
     */
    private int secondaryTint = -536870913;

    /**
     * serviceBound turns true only when onServiceConnected runs; bindRequested turns true as soon
     * as bindService is called. onStart skips binding while either is true, and onStop unbinds
     * when either is true, so a bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the AudioService binding that onStart or playTrackAt requests.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of a reference held by the binder, so the code below checks
            // audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service's state can be
            // read.
            updateUi();
            // A service already paused on this playlist when the screen binds gets the blinking
            // time label, as a Paused broadcast would have started.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // Reconciles the two playlists: a service with no list or an empty one is given this
            // screen's list; a service holding the same playlist keeps its instance, which this
            // screen and its adapter adopt so the current index and order match what is playing. A
            // service on a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every path here that redirects the service's playlist clears its retry count
                    // and resume flag first, so stale retry state does not carry into the new
                    // list.
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launching intent wins over a pending play-from-start.
                // Each is cleared once used, so refreshList, which runs the same check, does not
                // start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons reflect the modes from preferences, falling back to the playlist or the
            // service only when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, and
            // onStop still unbinds because serviceBound or bindRequested may be set.
            serviceBound = false;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blinkState flips on each tick, so the label alternates between visible and
            // invisible; startBlink stops the blinker and forces the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * These views are looked up lazily by their setters and cached. onStop clears trackTitleView
     * and seekBar, and playTrackAt clears trackTitleView, so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate which track context-menu entries and the toolbar share action appear;
     * onContextItemSelected rechecks them when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The track-info dialog's content and state live in fields so onSaveInstanceState can store
     * them and onPrepareDialog can redraw the dialog after recreation; showingTrackInfo is true
     * while that dialog is meant to be on screen.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose information is being fetched; non-null from the context-menu choice until the
     * lookup finishes or is cancelled, and saved in instance state so a recreated screen can
     * resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose metadata lookup returned nothing; isNewBadHtml compares
     * against it so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none.
     */
    private int autoPlayTrack = -1;
    private boolean blinkState = false;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing; updateUi
     * and the receiver compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from bindService's return value, so it is true as soon as a binding is requested, before
     * the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there;
     * metadata callbacks use it to update dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one track: the title with whatever of artist, album and year are
     * non-empty in parentheses, then the URI when the item reports a shareable URL. For a null
     * item the empty text is still wrapped by listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Worked example: title "Song", artist "A", empty album, year "1999" gives "Song
                // (A, 1999)"; with only the album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is added only in the titled branch; an untitled item already shows its
                // URI as the whole text.
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // With no title the URI stands in for it, and an item with neither gets an empty
                // string.
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            nowPlaying = title;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before handing a track to SetRingtoneService. When the
     * permission is missing, the request is stored and finished later by
     * onRequestPermissionsResult; when it is already granted, the track is set right away and the
     * pending pair is cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user first sees an explanation; only the OK
            // button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType (1, 2 or 3) doubles as the request
                                        // code, which is how onRequestPermissionsResult knows
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio628937.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The same listener serves both buttons (see
                                        // showConfirmDialog), so any answer but OK abandons the
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system prompt appears at once with the TYPE_* value as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Maps the screen's own TYPE_* codes onto RingtoneManager's type constants; a type outside
        // the three matches nothing and only clears the pending pair.
        switch (type) {
            case TYPE_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case TYPE_NOTIFICATION_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TYPE_ALARM_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved list from Audio628937_playlist.json with the
     * given maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.action.LOAD", null,
                this, Audio628937_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628937_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-stream lookup. Task and pending item are cleared at once so a later save or
     * cancel sees no lookup in flight, and the dialog work is posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    // A result identical to DownloadResult.empty() counts as no result, as does
                    // null, and leaves only the track title and an empty stream section.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the track
                        // title, a blank line, then the song; for "Radio" and "Tune" that is
                        // "Radio", two line separators, "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line, with no separator after the last.
                        description = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        description += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + newLine;
                        description += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)) + newLine;
                        description += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)) + newLine;
                        description += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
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
     * SEQUENTIAL shows the shuffle icon in secondaryTint; SHUFFLE keeps the current drawable and
     * switches to accentTint. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        int tint = secondaryTint;
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = accentTint;
                    break;
                // Any other mode is drawn as off and returns early, since the common tint step
                // below would apply the same colour.
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, repaints the
     * icon, stores the mode under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list is shuffled again only when hasSameOrder reports it differs from the
        // screen's freshly shuffled list; when both names point to one adopted object, this avoids
        // a second shuffle of the same list.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean useService;

                if (playlist != null) {
                    useService = !serviceList.hasSameOrder(playlist);
                } else {
                    useService = true;
                }
                if (useService) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        // commit writes synchronously, so a getShuffleMode call right after reads the new value.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the toolbar button passes a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * accentTint and ALL_TRACKS the plain icon in accentTint; the tint applied last after the
     * switch is the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        int tint = secondaryTint;
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeat) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentTint;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = accentTint;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the screen's playlist, repaints the icon and stores the mode
     * under REPEAT_MODE, where loadRepeatPref reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button code; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * screen's playlist, play otherwise, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean exactlyThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (exactlyThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (exactlyThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and current time; the
     * chain ends on the first tick that finds the service not playing, and updateUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null URL that differs from the last failed stream. With lastBadHtml "a", "b"
     * gives true and "a" gives false; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the cache service bound and a non-empty name, which the service turns into a file path
     * that must exist on disk.
     */
    private boolean isCachedFilePresent(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getFilePath(source)).exists();
    }

    /**
     * Receives the cache-service binding that onStart requests.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    // Makes audio_cache.dat the active cache file and merges this screen's own
                    // cache file into it, before CacheStatusTask reads cache entries.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Audio628937_cache.dat");
                    // The task reads the screen's fields through its activity reference, so it
                    // needs the field set before execute.
                    cacheTask = new CacheStatusTask();
                    cacheTask.activity = Audio628937.this;
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flags are cleared; audioCacheService keeps its old reference, so
                    // onStop still unbinds when cacheBound was true.
                    cacheBound = false;
                    cacheApi = null;
                }
            };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's item id is the list position and its group id names the action, which is how
     * onContextItemSelected recovers both. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on a device with telephony; setAsRingtone
            // enforces the same rule.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a track context-menu choice by group id, with the track index taken from the item
     * id. An item id of -1 or an unknown group goes to the superclass; every known group reports
     * the event handled, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int groupId = item.getGroupId();
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (groupId) {
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // From API 23 on, changing system sounds needs the write-settings grant
                        // first; without it the user goes to the system settings screen and
                        // onActivityResult resumes with the stored pair.
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_RINGTONE, trackIndex);

                        } else {
                            requestWriteSettingsPermission(TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_NOTIFICATION_SOUND, trackIndex);

                        } else {
                            requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_ALARM_SOUND, trackIndex);

                        } else {
                            requestWriteSettingsPermission(TYPE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Shares the built track text as plain text, or a toast explains why no text could
                // be built.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and has the cache service play it when
                // done. The PLAY intent carries the index, playlist id and manager prefix, plus a
                // pending LOAD intent from which the service can reload the list.
                case MENU_GROUP_PLAY_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents distinct, because
                            // intents with the same target and action that differ only in extras
                            // would otherwise resolve to one PendingIntent.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentList = playlist;
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app1074899.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_MANAGER_PREFIX",
                                    "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.");
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio628937_PlaylistManager.createLoadIntent(this,
                                    "Audio628937_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download goes out as an intent that starts the service, with the
                                // autoplay intent as an extra.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI",
                                            cacheItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download with no autoplay, offered only for cacheable items that are not
                // live streams.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(cacheItem.uri);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev842139.app1074899.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI",
                                            cacheItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1074899.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is dropped.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Play and resume both restart through playTrackAt at the chosen index.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing applies only when the service is on this playlist and the chosen row is
                // its current track; isPlayingThisPlaylist returning true also guarantees playlist
                // is non-null here.
                case MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the playing track, seeks to the start and clears the saved progress; on any
                // other track only the saved progress is cleared. handled then triggers a list
                // redraw so rows show the reset.
                case MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service or, when unbound, out as a DELETE
                // intent.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(cacheItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev842139.app1074899.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * comes back to onActivityResult under PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1074899"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast shows the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A swatchColor of -1 means no swatch; accentTint then comes from the toolbar theme's primary
     * text colour, and stays unchanged when no toolbar theme is set.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentTint = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        } else {
            accentTint = swatchColor;
        }

        // secondaryTint starts equal to accentTint and is replaced only when a toolbar theme gives
        // a secondary text colour.
        secondaryTint = accentTint;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), accentTint);
        }

        // Transport controls, title and times take the accent; the mode indicators take the
        // secondary tint until updateShuffleIcon or updateRepeatIcon repaint them.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * The swatch colour, when given, becomes the controls background; the swatch's title text
     * colour becomes the tint source.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Reports false only when TelephonyManager exists and reports no phone type; without a
     * TelephonyManager it answers true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tman != null) {
            if (tman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks that storage is mounted, a playlist and valid item exist, the item is not a live
     * stream and, for ringtones, the device has telephony; then SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selItem = playlist.getItem(trackIndex);
                }
                if (selItem != null) {
                    if (selItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent ringIntent = new Intent(this, SetRingtoneService.class);
                    ringIntent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_ITEM", selItem);
                    ringIntent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringIntent.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; with no such view in the layout the text is
     * dropped.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it still reaches saved state.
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

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Zeroes both the bar and the current time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions, such as an adapter reporting no position, are ignored.
     */
    @Override
    public void onTrackClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then sends the service a PLAY intent for that index.
     * Nothing is sent when the adapter yields no item at the index or no service reference exists.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(listIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // audioService must be non-null to get here, so this bind runs only when
            // onServiceDisconnected cleared serviceBound while the old reference remained.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newList) {
        // A service list that does not match the screen's old playlist and is a different playlist
        // from newList is left alone, since the service is playing something else.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is kept only if its item is the one playing. Otherwise
                    // the playing item is found in newList by equality, then by URI; for example,
                    // a track with URI "u" at service index 3 and newList index 5 yields 5.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves newList's own current index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new list reports the same playback state as the
                // one it replaces.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
     * playlist, a missing saved list starts an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because the comparison must use the list
                // the service was given earlier.
                boolean audioIsThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever the loaded file carries, so the preference
                // stays the single source for shuffle and repeat.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio628937_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (audioIsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as for a loaded list, without the save, since the expand
                // intent asks the manager to save afterwards, and without the full UI refresh.
                boolean audioIsThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio628937_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioIsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress ends whether or not the manager had a playlist ready.
                hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast enters this branch. The STATUS extra must name a
                // PlaylistStatus value, since valueOf throws on any other text.
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Mirrors the audio service's broadcasts into the controls, title and seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist change nothing here.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState; valueOf throws on null or on any
                // other text.
                String state = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the controls already show pause and the time reads 0:00
                    // until playback reports positions.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // Paused is the one state that starts blinking; the other states call
                    // startBlink, which stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so each state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1074899.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // replaced by an empty title unless the current title is no_track; with statusText
                // "Song" a new "Next" becomes "".
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev842139.app1074899.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app1074899.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives STATUS_CHANGE, DOWNLOADING, DOWNLOADED and DELETED from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show each track's download state, so the list is redrawn as it changes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty list carrying
     * the id, modes and owner class is installed as the manager's current playlist before the
     * intent goes out; the result returns as PLAYLIST_EXPANDED and the refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628937_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628937/playlist_1";
        expander.indexMode = Playlist.IndexMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio628937_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628937_track_files);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628937_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628937_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628937_track_types);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628937_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * SAVE carries only the file name, so the list to write is handed over as the manager's
     * current playlist first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.action.SAVE",
                null, this, Audio628937_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074899.PlaylistManager.extra.FILENAME", "Audio628937_playlist.json");
        Audio628937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when no service or no playlist exists; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService == null) || (playlist == null)) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar and redraws the player area. With the service on this playlist, the
     * bar takes the duration, position and a seek listener; otherwise the area resets to no_track
     * with disabled seeking.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been set or it reads no_track, so a
                    // stream title or error text already shown stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress polling when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; programmatic updates from the poller fall through.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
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
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh action view now or, with no menu yet, remembers to do it once
     * onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628937_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app1074899.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when no value is stored; a stored text that is not a RepeatMode name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are consulted only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatPref();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShufflePref();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Scrolls to the index saveScrollPosition stored under listIndex, or to the top when none was
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 are the TYPE_* values passed when asking; an empty grant array, as for
     * an interrupted request, sets nothing. The pending pair is cleared on every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private int lastRotation = -1;

    /**
     * Back from the system write-settings screen: with the grant now present, the stored request
     * goes on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so the base class's handling of the user leaving does not run.
     */
    @Override
    protected void onUserLeaveHint() {
        // Ignore
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops the blinker and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void startBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Handles the control bar. Play sends the screen's list and current index (0 without a list);
     * prev and next go to the service when it plays this playlist, otherwise they only move the
     * list's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app1074899.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode each
                // time.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed otherwise.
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

        // The refresh item exists only for an expandable playlist, and a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved dialog
     * and refresh state, reads autoplay from a fresh launch, then obtains the playlist and applies
     * theme-derived tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628937_activity_title);
        // The controls come from a ViewStub; with NO_ID the inflated view keeps the id from its
        // own layout, which onToolbarSwatchReady looks up as music_controls.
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

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getResId(this);
        }

        // True when the track-info dialog was showing or a lookup was in progress at save time.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_REFRESH_ANIMATION);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ICON);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track. The value is used by onServiceConnected or refreshList, whichever
            // first has both a playlist and a service. A recreated screen has played it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from file; otherwise it is
        // built at once from the track resource arrays. While the manager is loading or expanding,
        // its broadcast brings the list, and the flags come from saved state except on a fresh start.
        if (!Audio628937_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; an expandable list is loaded from its
            // saved file, others are built here in one step.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628937_track_types, R.array.Audio628937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day; with track info showing or pending it
                // is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio628937/playlist_1";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio628937_track_files, R.array.Audio628937_track_titles,
                        R.array.Audio628937_track_descriptions, R.array.Audio628937_track_types);
                playlistExpander.indexMode = Playlist.IndexMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }

        } else {
            // On a fresh start the flags are computed here; after recreation they came from saved
            // state. The manager's broadcast will deliver the list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628937_track_types, R.array.Audio628937_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio628937_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived tints apply until onToolbarSwatchReady supplies swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Installs or updates the adapter and restores the scroll position, then handles a pending
     * autoplay once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as all three adapter listeners: context, track taps and context
            // menus.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio628937));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // a service already playing keeps going. Either way the request is cleared, so it is
            // not retried later.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Managed dialogs: the info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; the progress dialog's cancel stops a running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismissal paths clear the flag, so a recreated screen does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task set leaves the dialog's state as it is.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the sections from the fields; for the
     * progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section below shows heading, divider and text only when its field is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows track_has_no_title.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingLabel = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingLabel = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    headingLabel = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo could not reach offsets beyond the old
                            // content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are asked for Shoutcast status, other items for tags read from
                    // the audio itself.
                    if (audioItem.type.isLiveStream()) {
                        // Only query stream metadata for a URL that has not already failed.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final AsyncDelegate myDelegate = new AsyncDelegate() {
                                @Override
                                public void taskComplete(Object object) {
                                    if (object != null) {
                                        DownloadResult result = (DownloadResult) object;
                                        showTrackInfo(audioItem, result);
                                    } else {
                                        // A failed status lookup records the stream so it is not
                                        // asked again.
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfo(audioItem, null);
                                    }
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(myDelegate);
                            this.metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream that failed before shows its title at once, without a new
                            // query.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final AsyncDelegate myDelegate = new AsyncDelegate() {
                            @Override
                            public void taskComplete(final Object object) {
                                // Clearing here lets a save made after completion skip the lookup.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Tags come back in the order title, album, artist,
                                            // year. For {"T", "Alb"}, the title is "T", the album
                                            // "Alb" and artist and year empty; a null first tag
                                            // falls back to the item's title.
                                            String[] tags = (object instanceof String[]) ? (String[]) object
                                                    : new String[0];
                                            trackInfoTitle = (tags.length > 0) && (tags[0] != null)
                                                    ? tags[0] : audioItem.title;
                                            trackInfoAlbum = tags.length > 1 ? tags[1] : "";
                                            trackInfoArtist = tags.length > 2 ? tags[2] : "";
                                            trackInfoYear = tags.length > 3 ? tags[3] : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when it is non-empty, such as "music/a.mp3" for folder
                        // "music" and URI "a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(myDelegate);
                            this.metadataTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(myDelegate);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the dialog shows no_track.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = getString(R.string.no_track);
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores the dialog state, the pending lookup item, the refresh flags and the title text;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the stored field is used.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_REFRESH_ANIMATION, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ICON, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED manager status leads to a new expansion,
     * a SAVED one to a reload with one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio628937_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means refreshList can restore the scroll position on the next build.
        saveScrollPosition();
        paused = false;
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the four
     * receivers, and redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // Skipped while a binding exists or is in flight, so repeated starts do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1074899.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value records that binding was requested; onStop uses it to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1074899.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074899.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1074899.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager already reports SAVED, cancels the cache
     * scan, unbinds both services, unregisters all receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Audio628937_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            // Both flags go false so the next onStart binds again.
            bindRequested = serviceBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist; shuffle choices leave handled
     * false, so the item also goes to the superclass; unknown items go there too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        final int itemId = menuItem.getItemId();
        switch (itemId) {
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, since the expanded list replaces the
            // adapter's contents.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share prefers the service's now-playing text, if prepared and not no_track, plus the
            // URL when shareable; otherwise it uses the playlist's current item, and as a last
            // resort the app label.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu moreMenu;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            moreMenu = shuffleMenuItem.getSubMenu();
            if (moreMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = moreMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            moreMenu = repeatMenuItem.getSubMenu();
            if (moreMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }
                repeatMenuItem = moreMenu.findItem(repeatModeId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Reconciles the cache state of each playlist item with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the playlist and both
         * services through it.
         */
        Audio628937 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                boolean wifiOrEthernetConnected = ConnectivityUtil.isWifiOrEthernetConnected();
                boolean canDownload = ConnectivityUtil.isMobileDownloadAllowed();
                // With a service bound, the scan also sets play states for the item the service is
                // on; without one it only reconciles pinned and downloaded entries.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the playing item is AudioItem.empty(), which the
                    // isCurrent test compares against.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String source = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                if (cacheItem.pinned) {
                                    // A cached entry is marked uncached when there is no Wi-Fi or
                                    // Ethernet connection or its file is gone.
                                    if (!(wifiOrEthernetConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (wifiOrEthernetConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(source, true);
                                    } else {
                                        activity.audioCacheService.setStatus(source, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus state = cacheItem.status;
                                // Queued entries start downloading when isMobileDownloadAllowed
                                // permits; a PLAYING or STREAMING entry that is not the service's
                                // current item becomes STOPPED.
                                if (canDownload && state == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.ItemStatus.PLAYING || state == CacheItem.ItemStatus.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(source, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry gets STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and is left untouched otherwise.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.ItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String source = audioItem.uri;
                            if (activity.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                // Example: a pinned entry with Wi-Fi off is unpinned and counted
                                // as a change; with Wi-Fi on and its file present it is skipped.
                                if (cacheItem.pinned) {
                                    if (wifiOrEthernetConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(source, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOrEthernetConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(source, true);
                                    } else {
                                        activity.audioCacheService.setStatus(source, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task changes
            // nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These codes double as permission request codes, so onRequestPermissionsResult depends on
     * their values.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;

    /**
     * Group ids for the track context menu; onContextItemSelected switches on them, so each must
     * stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys for saved state; changing a key's text makes state saved under the old key
     * unreadable.
     */
    private static final String START_REFRESH_ANIMATION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ICON = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";

}
