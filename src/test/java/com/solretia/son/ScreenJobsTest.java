/*
 * Drives each player screen end to end as a user would, once per screen class named by the
 * parameter. launch resolves and builds the screen from a launcher intent. Every wait goes through
 * the ServiceHost, which advances the main looper and hands started intents to the app's services.
 * Helpers find rows, tap them, open their context menus and read dialogs. Each test holds its own
 * host, activity controller, activity and optional status server, and tearDown releases them.
 * launch must run before any helper that reads the activity or the adapter.
 */
package com.solretia.son;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a player screen, each done as a user does it on the screen the launcher starts:
 * the screen named by the parameter, with the app's services running (ServiceHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name pattern reports each run under its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio629447"},
                {"Audio629448"},
                {"Audio629449"},
                {"Audio629450"},
                {"Audio629452"},
                {"Audio629453"},
                {"Audio629454"},
                {"Audio629455"},
                {"Audio629456"},
                {"Audio629457"},
                {"Audio629458"},
                {"Audio629459"},
                {"Audio629461"},
        });
    }

    private final String screen;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;
    /**
     * Incremented on the HTTP server's handler thread and read on the test thread, hence volatile.
     */
    private volatile int statusRequests;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // A fresh host per test, so no service instance or start id carries over from an earlier
        // test.
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // The screen goes first, so that no broadcast of this test reaches it in the next one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Services get onDestroy only after the screen has gone, so the screen never talks to a
        // destroyed service.
        host.destroy();
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void launch() throws Exception {
        // -1 asks for no track to play on start.
        launch(-1);
    }

    /**
     * Starts the screen as the launcher does and waits for its tracks; autoPlayTrack is the track
     * the start asks to play, -1 for none.
     */
    @SuppressWarnings("unchecked")
    private void launch(int autoPlayTrack) throws Exception {
        // The class name is built from the package plus the parameter, and the AutoPlayTrack extra
        // is passed just as a launcher start would carry it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.solretia.son." + screen)
                .putExtra("AutoPlayTrack", autoPlayTrack);
        // Fails here if the manifest does not make the screen resolvable for this launcher intent,
        // rather than building the class directly anyway.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0));
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // real launch does.
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher)
                .setup();
        activity = controller.get();
        waitForTracks();
    }

    private void waitForTracks() throws Exception {
        host.runUntil("the tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter can still be null before the recycler has been given one, so it is
                // checked before its count.
                return adapter() != null && adapter().getItemCount() > 0;
            }
        });
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** The position of the first track for which the test holds. */
    private int track(String kind) {
        // Any kind other than "asset" or "stream" means a plain file, that is, neither an asset
        // nor a live stream. With the rows asset, file, stream, track("file") returns 1.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = adapter().getItem(i);
            boolean file = !item.isAsset() && !item.type.isLiveStream();
            if (kind.equals("asset") ? item.isAsset() : kind.equals("stream") ? item.type.isLiveStream() : file) {
                return i;
            }
        }
        throw new AssertionError("no " + kind + " track");
    }

    /** The rows on screen, laid out. */
    private ViewGroup rows() {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out at a fixed 480 by 1600 pixels, because the rows exist as child
        // views only after a layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Long-presses the row and picks the action of that context-menu group. */
    private void contextAction(int position, int group) {
        // Builds the context menu directly instead of simulating a long press, letting the row's
        // own handler fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Dispatching with FEATURE_CONTEXT_MENU sends the item to the activity's
                // onContextItemSelected, as a real pick does.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context-menu group " + group);
    }

    private Menu optionsMenu() {
        // Invalidates the menu and then drains the main looper, so onPrepareOptionsMenu has run
        // before the shadow's menu is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void waitFor(String what, Callable<Boolean> done) throws Exception {
        host.runUntil(what, done);
    }

    private void waitForState(final AudioService.PlaybackState state) throws Exception {
        waitFor(state.name(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPlaybackState() == state;
            }
        });
    }

    /** Taps the row and waits until it plays; the player's notification then opens this screen. */
    private void playFromTheNotificationOpensTheScreen(int position) throws Exception {
        rows().getChildAt(position).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        // The player must have gone to the foreground with a notification, whose content intent is
        // then unpacked and checked.
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertNotNull(notification.contentIntent);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    private String[] array(String suffix) {
        // The resource is looked up by the name screen + suffix; a missing array makes
        // getStringArray throw, which fails the test.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + suffix, "array", activity.getPackageName()));
    }

    @Test
    public void opensWithItsTracksAndTheMusicControls() throws Exception {
        launch();
        int title = activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName());
        assertEquals(activity.getString(title), activity.getTitle().toString());
        ViewGroup rows = rows();
        assertEquals(adapter().getItemCount(), rows.getChildCount());
        assertEquals(array("_track_titles")[0],
                ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Before anything plays, the title line shows the no-track text.
        assertEquals(string(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveThePlayer() throws Exception {
        launch();
        final int asset = track("asset");
        // Taps that name no row play nothing.
        ((PlaylistAdapter.ItemClickListener) activity).onItemClick(-1);
        ((PlaylistAdapter.ItemClickListener) activity).onItemClick(adapter().getItemCount());
        host.run(100);
        assertTrue(player().isStopped());

        playFromTheNotificationOpensTheScreen(asset);
        assertEquals(adapter().getItem(asset).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Paused, the time blinks; playing again, it stays.
        click(R.id.pause);
        waitForState(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 550 ms of looper clock the paused time must be hidden; the same span while playing
        // must leave it visible.
        host.run(550);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        waitForState(AudioService.PlaybackState.Playing);
        host.run(550);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // Assumes a row follows the first asset, since next is expected to play position asset +
        // 1.
        waitFor("the next track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().isPlaying() && player().getCurrentItem() == adapter().getItem(asset + 1);
            }
        });
        click(R.id.prev);
        waitFor("the previous track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().isPlaying() && player().getCurrentItem() == adapter().getItem(asset);
            }
        });

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a drag would, with fromUser true. 30000 ms lies inside the host's
        // one-minute track, and 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run(50);
        assertTrue(player().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        // Stop comes from the options menu, and afterwards the time is reset to "0:00".
        shadowOf(activity).clickMenuItem(R.id.stop);
        waitForState(AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterARestart() throws Exception {
        launch();
        // Tapping twice checks both toasts. The menu then turns shuffle on again, and repeat ends
        // on all tracks, so the kept modes are shuffle on and repeat all.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

        // The first screen is destroyed completely, so the modes checked after relaunching must
        // outlive the activity instance.
        controller.pause().stop().destroy();
        launch();
        // A screen with a feed starts from the playlist file its manager saved.
        playFromTheNotificationOpensTheScreen(0);
        if (screen.equals("Audio629453")) {
            // 629453 has no onPrepareOptionsMenu, so its menu never shows the modes checked; its
            // shuffle button tells the kept mode instead.
            click(R.id.indicator_shuffle);
            assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        } else {
            Menu menu = optionsMenu();
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        }
        // With repeat all kept, one tap of the repeat button must turn repeat off.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndRefreshesThePlaylist() throws Exception {
        launch();
        // With nothing played yet, going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int asset = track("asset");
        // Context group 4 shares the row's track, even before anything plays; once playing, the
        // options-menu share uses the listening_to text instead.
        contextAction(asset, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(adapter().getItem(asset).title));
        rows().getChildAt(asset).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(string(R.string.listening_to, adapter().getItem(asset).title),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Only a playlist with a feed in it has a refresh action: the manager expands it anew.
        boolean expandable = Arrays.asList(array("_track_types")).contains("podcast");
        Menu menu = optionsMenu();
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        if (expandable) {
            // The old first item object is kept, so waiting for a different object at position 0
            // detects the new playlist even when its contents are equal; the matching title then
            // shows the same feed came back.
            final AudioItem first = adapter().getItem(0);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            waitFor("the refreshed playlist", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return adapter().getItem(0) != first;
                }
            });
            assertEquals(first.title, adapter().getItem(0).title);
            // The refreshed items must still play and still open this screen from the
            // notification.
            playFromTheNotificationOpensTheScreen(0);
        }
    }

    @Test
    public void trackInfoShowsTagsTheStreamStatusOrTellsThereIsNone() throws Exception {
        launch();
        int file = track("file");
        // Robolectric's retriever answers with this artist for the row's uri; context group 6 then
        // opens the info dialog.
        ShadowMediaMetadataRetriever.addMetadata(adapter().getItem(file).uri,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        contextAction(file, 6);
        TextView[] info = waitForTrackInfo();
        assertEquals(adapter().getItem(file).title, info[0].getText().toString());
        assertEquals("The Testers", info[1].getText().toString());

        int asset = track("asset");
        contextAction(asset, 6);
        info = waitForTrackInfo();
        assertEquals(adapter().getItem(asset).title, info[0].getText().toString());
        // For an asset, the third text shows the item's description.
        assertEquals(adapter().getItem(asset).description, info[2].getText().toString());

        // The live stream's status line, from servers of the test's own. A stream whose status
        // page is not one shows its title alone, and is not asked again.
        int stream = track("stream");
        AudioItem item = adapter().getItem(stream);
        // The uri of the adapter's own item is replaced, so the screen asks the test's server for
        // this stream's status.
        item.uri = serveStatus(404, "not here");
        for (int i = 0; i < 2; i++) {
            contextAction(stream, 6);
            assertEquals(item.title, waitForTrackInfo()[0].getText().toString());
        }
        // The info was asked for twice, but the server was reached once.
        assertEquals(1, statusRequests);
        // The first server is stopped here because serveStatus overwrites the field, and tearDown
        // stops only the newer one.
        server.stop(0);
        item.uri = serveStatus(200, "2,1,5,100,3,128,Evening News");
        contextAction(stream, 6);
        info = waitForTrackInfo();
        assertTrue(info[0].getText().toString().endsWith("Evening News"));
        // The fourth text carries the status line and must begin with the online wording.
        assertTrue(info[3].getText().toString().startsWith(string(R.string.metadata_status_online)));

        // The progress dialog with no track to look up closes, but on 629461, which only tells it.
        // Most screens tell it in a toast (629450 and 629461 in words of their own); 629449, 52,
        // 53, 56, 57 and 58 only close it.
        int toasts = ShadowToast.shownToastCount();
        activity.showDialog(3);
        host.run(100);
        assertEquals(screen.equals("Audio629461"), shadowOf(activity).getDialogById(3) != null);
        if (Arrays.asList("Audio629449", "Audio629452", "Audio629453", "Audio629456", "Audio629457",
                "Audio629458").contains(screen)) {
            assertEquals(toasts, ShadowToast.shownToastCount());
        } else {
            assertEquals(string(screen.equals("Audio629450") ? R.string.error_could_not_get_track_info
                    : screen.equals("Audio629461") ? R.string.getting_track_info_failed
                    : R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsItsTitleAndDescription() throws Exception {
        launch();
        int asset = track("asset");
        AudioItem item = adapter().getItem(asset);
        // The test expects this name not to open, so the info must be built from the item alone.
        item.uri = "missing.wav";
        contextAction(asset, 6);
        if (screen.equals("Audio629456") || screen.equals("Audio629457")) {
            // 629456 and 629457 only close the progress dialog.
            host.run(200);
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            assertNull(shadowOf(activity).getDialogById(3));
        } else {
            TextView[] info = waitForTrackInfo();
            assertEquals(item.title, info[0].getText().toString());
            // With no tags read, the artist line is hidden rather than left empty.
            assertEquals(View.GONE, info[1].getVisibility());
            assertEquals(item.description, info[2].getText().toString());
        }
    }

    /** Waits for the info dialog to show. */
    private Dialog waitForTrackInfoDialog() throws Exception {
        waitFor("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog may be the progress dialog; only the dialog holding title_text
                // counts as the info dialog.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog; returns its title, artist, description and stream texts, and closes it. */
    private TextView[] waitForTrackInfo() throws Exception {
        Dialog dialog = waitForTrackInfoDialog();
        // The texts are returned in a fixed order: title, artist, description and stream status,
        // which the tests index as 0 to 3.
        TextView[] texts = {
                (TextView) dialog.findViewById(R.id.title_text), (TextView) dialog.findViewById(R.id.artist_text),
                (TextView) dialog.findViewById(R.id.description_text),
                (TextView) dialog.findViewById(R.id.shoutcast_text)};
        // Robolectric prepares a managed dialog only when it creates it (Android prepares it on
        // every showDialog), so the closed dialog is dropped.
        activity.removeDialog(2);
        dialog.dismiss();
        return texts;
    }

    /** Serves a SHOUTcast status page on 127.0.0.1, counting requests; returns the stream's URL. */
    private String serveStatus(final int code, final String line) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusRequests++;
                byte[] body = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
                // The exact body length is sent as the content length before the body is written;
                // closing the stream ends the exchange.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Only the base URL is returned, so the screen must request /7.html under it to reach the
        // handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionDialogs() throws Exception {
        // External storage is reported as mounted so that the sound can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings starts denied, so the screen must ask. It is switched to allowed before
        // the result arrives, as if the user had granted it in the system settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        int asset = track("asset");
        // First the system settings access, asked for in a dialog.
        contextAction(asset, 1);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the system's write-settings screen for a result; 10 ms of
        // looper clock lets that start happen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(10);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivering the result makes the screen go on to ask for the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow application as well as reported in the callback,
        // so later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        waitForDefaultSound(RingtoneManager.TYPE_RINGTONE);

        // Granted once, the other two go straight on.
        contextAction(asset, 2);
        waitForDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
        contextAction(asset, 3);
        waitForDefaultSound(RingtoneManager.TYPE_ALARM);

        // A live stream cannot become the alarm sound; the toast formats the alarm_sound name into
        // the message.
        contextAction(track("stream"), 3);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.APP_OPS_SERVICE);
        // Sets the write-settings app op for this process's uid and package, which is the pair the
        // system checks for the app.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    private void waitForDefaultSound(final int type) throws Exception {
        waitFor("the default sound " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Non-null once the screen has stored a default of that type.
                return RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null;
            }
        });
    }

    @Test
    public void theCacheSyncMarksThePlayingTrackAndDropsAFinishedDownloadWithoutItsFile() throws Exception {
        launch();
        int asset = track("asset");
        final String assetUri = adapter().getItem(asset).uri;
        final String fileUri = adapter().getItem(track("file")).uri;
        rows().getChildAt(asset).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // The file is marked as downloaded although no download ever wrote it, so the sync must
        // find it missing.
        cache.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADED);

        // The screen syncs the cache records of its tracks when it connects to the cache service,
        // as it does when the user comes back to it.
        controller.pause().stop().restart().start().resume();
        waitFor("the cache sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sync must reset the file's record to NONE and mark the playing asset as
                // PLAYING.
                return cache.getCacheItem(fileUri).state == CacheItem.CacheState.NONE
                        && cache.getCacheItem(assetUri).state == CacheItem.CacheState.PLAYING;
            }
        });
    }

    @Test
    public void aRotationKeepsTheListThePlaybackAndTheTrackInfo() throws Exception {
        launch();
        int asset = track("asset");
        rows().getChildAt(asset).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        final String title = adapter().getItem(asset).title;
        int tracks = adapter().getItemCount();

        // recreate replaces the activity instance, so the field is refreshed before any view is
        // read.
        controller.recreate();
        activity = controller.get();
        waitForTracks();
        assertEquals(tracks, adapter().getItemCount());
        assertTrue(player().isPlaying());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void theTrackTheStartAsksForPlaysOnceAndNotAgainAfterARotation() throws Exception {
        // Asks the start to play track 0, which must reach Playing without any tap.
        launch(0);
        waitForState(AudioService.PlaybackState.Playing);
        shadowOf(activity).clickMenuItem(R.id.stop);
        waitForState(AudioService.PlaybackState.Stopped);

        controller.recreate();
        activity = controller.get();
        waitForTracks();
        // 500 ms of looper clock gives a repeated auto-play time to start; a still stopped player
        // shows the request was honoured once only.
        host.run(500);
        assertTrue(player().isStopped());
    }
}
