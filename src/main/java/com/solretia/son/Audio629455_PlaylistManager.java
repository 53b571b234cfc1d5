/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist from a file, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes the current playlist to a file. The static currentPlaylist carries the result of LOAD and
 * EXPAND to later jobs and to other classes. Each step's PlaylistStatus is stored in private
 * SharedPreferences, so the static helpers can query it without a service instance. Outcomes go
 * out as local broadcasts whose ERROR variant carries the status name. CANCEL is handled on the
 * main thread in onStartCommand, which sets a shared flag and cancels the loader or expander the
 * worker is using.
 */
package com.solretia.son;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629455_PlaylistManager extends IntentService
{
  /**
   * Static, so all instances share it; LOAD and EXPAND replace it and SAVE writes whatever it
   * holds, which means EXPAND needs a prior LOAD or setCurrentPlaylist call.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
   * uses it; the same field holds the loader for both reading and saving.
   */
  private volatile com.solretia.son.Playlist.PlaylistLoader playlistLoader;
  private volatile com.solretia.son.Playlist.PlaylistExpander playlistExpander;
  /**
   * Volatile since onDestroy reads it on the main thread; change it only through setStatus so the
   * stored copy stays in step.
   */
  private volatile PlaylistStatus status;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker between steps; nothing in
   * this class sets it back to false.
   */
  private volatile boolean cancelled;
  
  public Audio629455_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio629455_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Builds an explicit LOAD intent whose max age of 0 turns the age check in loadPlaylist off,
   * whereas a LOAD intent without that extra gets the default of 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.solretia.son.Audio629455.PlaylistManager.action.LOAD", null, context, Audio629455_PlaylistManager.class);
    intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING, or null with
   * the status untouched when the loader was cancelled; onHandleIntent tells these cases apart by
   * the status and its cancel checks.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    playlistLoader = new com.solretia.son.Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try
      {
        // Taken before the read, so the time spent loading does not add to the computed age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled read returns without changing the status; a failed read sets ERROR_LOADING
        // before returning.
        if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A positive maximum age rejects playlists saved too long ago (or in the future)
        if (maxAgeMillis > 0L)
        {
          // With maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age is 90000000,
          // above the limit, so the result is STALE.
          long age = now - playlistLoader.timestamp;
          if ((age < 0L) || (age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        Playlist playlist = playlistLoader.toPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist here, before onHandleIntent stores it as
        // currentPlaylist and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        // FileNotFoundException is caught ahead of its parent IOException, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException ioException)
      {
    	  ioException.printStackTrace();
    	  setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    }
    return null;
  }
  
  /**
   * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.solretia.son.Audio629455.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Action and broadcast names start with this prefix, while the extra keys use the shorter
   * com.solretia.son.PlaylistManager.extra. form.
   */
  public static String getActionPrefix()
  {
    return "com.solretia.son.Audio629455.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename fails at once, and the ERROR broadcast then
    // carries ERROR_SAVING.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistLoader makes onDestroy and CANCEL see the saver from now on.
    playlistLoader = new com.solretia.son.Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try
    {
      playlistLoader.save(this, filename);
      // SAVED is set only after save returns without an IOException, and the PLAYLIST_SAVED
      // broadcast follows it.
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException ioException)
    {
    	ioException.printStackTrace();
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the field and persists it with a synchronous commit, so a static query made right
   * after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.solretia.son.Audio629455.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reports the current status field, so every caller sets the failing status first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the stored status, so any component with a context can use them even when no
   * service instance exists.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created in onCreate, which the service lifecycle runs before any intent reaches
    // onHandleIntent, so the broadcasts below find a manager.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running loader is left alone during a save, since savePlaylist keeps its saver in this
    // same field.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null)
      {
        if ((playlistLoader.isRunning()) || (playlistLoader.isPending())) {
          playlistLoader.state = com.solretia.son.Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
      }
    }
    if ((playlistExpander != null) && (
    		(playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
	  String filename;
	  if(intent != null)
	  {
	    String action = intent.getAction();
		if("com.solretia.son.Audio629455.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is checked, so an empty filename passes
			// through LOADING before ending in ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.solretia.son.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel can come from the flag or from either worker object; each one leads to
				// CANCELLED_LOADING and an ERROR broadcast instead of a result. A loader cancelled
				// mid-read makes loadPlaylist return null with the status still LOADING, and this
				// check turns that into CANCELLED_LOADING.
				if((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
				{
					if(playlist != null)
					{
						if(playlist != null)
						{
			              Intent loadedIntent = new Intent();
			              loadedIntent.setAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			              loadedIntent.addCategory("android.intent.category.DEFAULT");

			              // Stored before the broadcast is sent, so receivers that call
			              // getCurrentPlaylist get the new playlist.
			              currentPlaylist = playlist;
			              loadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
			              loadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			              broadcastManager.sendBroadcast(loadedIntent);
			            }
						return;
					}
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.solretia.son.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
			}
		}
		else
		{
			if ("com.solretia.son.Audio629455.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none it
				// ends in ERROR_EXPANDING and an ERROR broadcast with no id.
				Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					String playlistId = playlist.id;
					// Each resource id is 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers supply all
					// four.
					int files_res_id = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.solretia.son.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so SAVE_AFTER_EXPANDING
					// without a filename reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.solretia.son.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
					} else
					{
						if(playlist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// The expander starts from the current playlist's id and title,
								// copies its author, description and artwork, and takes the four
								// arrays as parallel track lists.
								playlistExpander = new com.solretia.son.Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(playlistExpander != null)
								{
									String[] audio_files = resources.getStringArray(files_res_id);
									String[] audio_track_titles = resources.getStringArray(titles_res_id);
									String[] audio_track_descriptions = resources.getStringArray(descriptions_res_id);
									String[] audio_track_typesStrings = resources.getStringArray(track_types_res_id);
									
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;
									expandedPlaylist = playlistExpander.addTracks(audio_files, audio_track_titles, audio_track_descriptions, audio_track_typesStrings).build();
								}
							}
						}
					}
					
					// Checked after building, so a CANCEL during addTracks or build drops the
					// result and currentPlaylist keeps the unexpanded playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before expansion; currentPlaylist
						// switches to the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.solretia.son.Audio629455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.solretia.son.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after PLAYLIST_EXPANDED has been sent, so receivers get
						// that broadcast before PLAYLIST_SAVED or ERROR.
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
				}else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
			}else
			{
				if("com.solretia.son.Audio629455.PlaylistManager.action.SAVE".equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					// SAVE writes whatever currentPlaylist holds, and savePlaylist sets SAVING
					// again after its checks or switches to ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("com.solretia.son.PlaylistManager.extra.FILENAME"));
					return;
				}
				// CANCEL was already acted on in onStartCommand, so when its intent reaches the
				// worker nothing remains to be done.
				if("com.solretia.son.Audio629455.PlaylistManager.action.CANCEL".equals(action)) {}
			}
		}
	  }
	  return;
    
  }
  
  // Cancel requests are acted on here, before they reach the queued worker
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      if ("com.solretia.son.Audio629455.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        // The flag covers points the loader and expander do not watch, such as the test made
        // before expansion starts.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = com.solretia.son.Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still passed on so IntentService queues it for the worker.
    return super.onStartCommand(intent, flags, startId);
  }
}
