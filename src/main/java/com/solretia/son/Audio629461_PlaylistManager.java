/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled on
 * one worker thread, one intent at a time, and outcomes are reported as local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * readStatus and the is... helpers can query progress from other components. A playlist that loads
 * or expands becomes the static current playlist, which later EXPAND and SAVE requests read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels the active loader or expander. onHandleIntent checks these after each operation, and
 * a cancel overrides the result.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629461_PlaylistManager extends IntentService {

  /**
   * The name passed to the IntentService constructor names its worker thread.
   */
  public Audio629461_PlaylistManager() {
    super("Audio629461_PlaylistManager");
  }

  /**
   * The caller must pass this intent to startService; onHandleIntent then runs the load on the
   * worker thread.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.solretia.son.Audio629461.PlaylistManager.action.LOAD", null, context, Audio629461_PlaylistManager.class);
    intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
    // By using 0 as max age we load the file whatever its age
    intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Assigned in onCreate, before any intent is handled, and used by every broadcast method.
   */
  private LocalBroadcastManager localBroadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Once set it stays true for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded send
   * its name as an extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save, and reachable from onStartCommand and onDestroy so they can
   * mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
   * is cancelled, the status is left as the caller set it; if it fails without throwing, the
   * status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist result = null;

    // A fresh loader per call, so cancel or failure state from an earlier load does not carry
    // over.
    playlistStore = new Playlist.PlaylistLoader();

    if (playlistStore != null) {
      try {
        // The age is measured from the start of the load, not its end.
        long now = System.currentTimeMillis();
        playlistStore.load(this, fileName);

        if (!playlistStore.isCancelled()
            && !playlistStore.isFailed()) {
          // With the default max age of 86400000 and a timestamp 90000000 ms before now, age
          // exceeds the limit and the playlist is STALE; the 0 sent by createLoadIntent skips this
          // check.
          long age = now - playlistStore.timestamp;
          // A positive max age rejects playlists that are too old or dated in the future
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (playlistStore.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Writes the playlist through a new loader wrapped around it, then sets SAVED and broadcasts
   * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all end in
   * ERROR_SAVING and an error broadcast carrying fileName.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean saved = false;

    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);

      if (playlistStore != null) {
        try {
          playlistStore.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(fileName);
          saved = true;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    // The saved flag funnels every failure path into one error report.
    if ( ! saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Any component can query progress this way without binding to the service. valueOf throws
   * IllegalArgumentException if the stored name matches no current constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = context.getSharedPreferences("com.solretia.son.Audio629461.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }

    return result;
  }

  /**
   * The field serves this instance's broadcasts, and the persisted copy serves readStatus in other
   * components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  @Override public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader still pending or running is marked cancelled, except while saving, so an in-progress
   * save is not flagged as cancelled.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING && playlistStore != null &&
        (playlistStore.isPending() || playlistStore.isRunning())) {

      playlistStore.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.solretia.son.Audio629461.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day limit.
        long maxAgeMillis = intent.getLongExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // Quick tests for errors
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel request overrides the load result
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(fileName, playlist);
          } else {
            broadcastPlaylistNotLoaded(fileName);
          }
        }
      } else if ("com.solretia.son.Audio629461.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static playlist left by an earlier load or expand, or by setCurrentPlaylist.
        Playlist unexpanded = getCurrentPlaylist();
        Playlist expanded = null;

        if (unexpanded != null) {
          final String id = unexpanded.id;

          // A missing id extra gives 0, which names no resource, so getStringArray would throw
          // Resources.NotFoundException.
          int filesId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");

          // An empty fileName disables saving whatever the flag says. A null fileName passes this
          // test, and savePlaylist then rejects it.
          boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // A cancel that arrived before this point stops the expander from being built at all.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
          } else if (unexpanded != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
              if (expander != null) {
                String[] filePaths = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);

                expander.author = unexpanded.author;
                expander.description = unexpanded.description;
                expander.ownerClassName = unexpanded.ownerClassName;

                expanded = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel request overrides the expand result
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(unexpanded);

            broadcastPlaylistExpanded(id, expanded);

            // Saving comes after the expanded broadcast, so listeners hear EXPANDED before SAVED
            // or a save error.
            if (saveAfter) {
              savePlaylist(expanded, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // There's not yet anything in currentPlaylist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.solretia.son.Audio629461.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String fileName = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");

        // The status passes through SAVING a second time when savePlaylist runs.
        savePlaylist(playlist, fileName); // This also broadcasts saved or error
      } else if ("com.solretia.son.Audio629461.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while another
   * intent is still running on the worker thread. The CANCEL intent is still queued by super, and
   * onHandleIntent ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.solretia.son.Audio629461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        // Do a soft clean-up here
        cancelled = true; //the cancelled field is the main cancel flag
        // Cancelling the loader or expander is done on a soft best efforts basis too
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Requests that the service stop once the cancel flags are set.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so it is shared by every instance and outlives the service for as long as the process
   * lives.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    Audio629461_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Shared by every action and broadcast string this class uses.
   */
  public static String getActionPrefix() {
    return "com.solretia.son.Audio629461.PlaylistManager.";
  }

  /**
   * commit writes synchronously, which is acceptable here because callers run on the worker
   * thread.
   */
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.solretia.son.Audio629461.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // The result of commit is not checked, so a failed write leaves the field and the stored
        // status out of step.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so each caller sets the error status first. FILENAME
   * and PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String fileName, String id) {
    Intent i = new Intent();
    i.setAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      i.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
    }
    if (id != null) {
      i.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    localBroadcaster.sendBroadcast(i);
  }

  /**
   * The current playlist is set before sending, so a receiver calling getCurrentPlaylist sees the
   * new one. Only its id travels in the intent.
   */
  private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    if (playlist != null) {
      Intent i = new Intent();
      i.setAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_LOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      i.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
      i.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      localBroadcaster.sendBroadcast(i);
    }
  }

  /**
   * As with loading, the expanded playlist becomes current before receivers are told its id.
   */
  private void broadcastPlaylistExpanded(String id, Playlist playlist) {
    if (playlist != null) {
      Intent i = new Intent();
      i.setAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      i.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      localBroadcaster.sendBroadcast(i);
    }
  }

  /**
   * STATUS tells the receiver why nothing loaded, for example STALE or NOT_FOUND.
   */
  private void broadcastPlaylistNotLoaded(String fileName) {
    Intent i = new Intent();
    i.setAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
    i.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
    localBroadcaster.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent i = new Intent();
    i.setAction("com.solretia.son.Audio629461.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", fileName);
    localBroadcaster.sendBroadcast(i);
  }

  /**
   * These helpers read the persisted status, not the field, so they work from outside the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
