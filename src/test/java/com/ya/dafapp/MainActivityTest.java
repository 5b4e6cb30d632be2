/*
 * Drives MainActivity through Robolectric: launch with the microphone refused, the granted path,
 * its dialogs, the delay seek bar, start and stop of recording and playback, pause and resume, and
 * recreation. Shadowed AudioRecord and AudioTrack feed known bytes in and capture what is played,
 * so timing and order can be checked from test threads. Helpers read the activity's private
 * audioRec and audioTrack fields by reflection, and read dialogs from ShadowDialog's list of shown
 * dialogs, which lasts across launches in one test until it is reset.
 */
package com.ya.dafapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheBlackBackgroundAndAsksForTheMicrophoneUntilAllowed() {
        // setup() runs create, start and resume; with RECORD_AUDIO not granted, the background
        // view stays visible and only the "はじめに" dialog is shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        assertTrue(keepsScreenOn(activity));
        assertEquals(Collections.singletonList("はじめに"), shownDialogTitles());

        // The positive button of the intro dialog is expected to request RECORD_AUDIO with request
        // code 1.
        clickAndIdle(dialogTitled("はじめに"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // Refused: Android resumes the activity with the permission still denied.
        controller.pause().resume();
        // Resuming while still denied shows the intro dialog again and builds no recorder.
        assertEquals(List.of("はじめに", "はじめに"), shownDialogTitles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        assertNull(ReflectionHelpers.getField(activity, "audioRec"));
    }

    @Test
    public void grantingTheMicrophoneShowsTheControlsAndTheDialogs() {
        // Once granted, the background is hidden, the delay label starts at "1.0秒", the start/stop
        // button has a listener, and the notice and usage dialogs follow the intro one from the
        // denied launch.
        MainActivity activity = launchGranted().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        assertEquals("1.0秒", delayText(activity));
        assertNotNull(shadowOf((View) activity.findViewById(R.id.startstopButton)).getOnClickListener());
        assertEquals(List.of("はじめに", "お知らせ", "使い方"), shownDialogTitles());
    }

    @Test
    public void noticeOkOpensTheStoreAndCancelClosesIt() {
        MainActivity activity = launchGranted().get();
        clickAndIdle(dialogTitled("お知らせ"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.stuttertool"), intent.getData());

        // Clearing the shown dialogs makes dialogTitled return the second activity's notice, not
        // the first one's.
        ShadowDialog.reset();
        MainActivity other = launchGranted().get();
        AlertDialog notice = dialogTitled("お知らせ");
        clickAndIdle(notice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(notice.isShowing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void seekBarSnapsToTenthsOfASecond() {
        MainActivity activity = launchGranted().get();
        // Each pair is the progress set and the progress expected after snapping: 1251 goes to
        // 1300, 1250 to 1200, 50 to 100, and 15000 stays.
        int[][] progressAndSnapped = {{1251, 1300}, {1250, 1200}, {50, 100}, {15000, 15000}};
        for (int[] pair : progressAndSnapped) {
            setDelay(activity, pair[0]);
            assertEquals(pair[1], ((SeekBar) activity.findViewById(R.id.delaytimeBar)).getProgress());
            // The label is checked for the first pair here and for the last pair after the loop.
            if (pair[0] == 1251) assertEquals("1.3秒", delayText(activity));
        }
        assertEquals("15.0秒", delayText(activity));
    }

    @Test
    public void startStopPlaysTheRecordingBackAfterTheDelay() throws Exception {
        MainActivity activity = launchGranted().get();
        // A 300 ms delay between capture and playback.
        setDelay(activity, 300);
        List<Long> readTimes = Collections.synchronizedList(new ArrayList<>());
        List<Long> writeTimes = Collections.synchronizedList(new ArrayList<>());
        List<Byte> played = Collections.synchronizedList(new ArrayList<>());
        // Each read fills its chunk with the number of reads so far, so chunk n carries byte n,
        // logs when it was read, and sleeps 10 ms to pace reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                java.util.Arrays.fill(data, offset, offset + size, (byte) readTimes.size());
                readTimes.add(System.currentTimeMillis());
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // The last byte of each written buffer tells which read chunk was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writeTimes.add(System.currentTimeMillis());
            played.add(data[data.length - 1]);
        });

        View button = activity.findViewById(R.id.startstopButton);
        button.performClick();
        assertEquals("録音/再生を始めます\n", ShadowToast.getTextOfLatestToast());
        AudioRecord recorder = ReflectionHelpers.getField(activity, "audioRec");
        AudioTrack track = ReflectionHelpers.getField(activity, "audioTrack");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // Polls for up to 300 x 10 ms = 3 s until five buffers have been played.
        for (int i = 0; i < 300 && played.size() < 5; i++) Thread.sleep(10);
        // Chunks must be played in read order, with none skipped or repeated at the start.
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4), played.subList(0, 5));
        // The first write must come at least 300 ms after the first read, less 5 ms of slack.
        assertTrue(writeTimes.get(0) - readTimes.get(0) >= 295);

        // A second click stops both recorder and track.
        button.performClick();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        // After 100 ms to settle, the played count must not grow over another 100 ms, so no thread
        // is still writing after stop.
        Thread.sleep(100);
        int playedAtStop = played.size();
        Thread.sleep(100);
        assertEquals(playedAtStop, played.size());

        // A read error, as from a released recorder, ends the playback thread without a crash.
        AtomicReference<Thread> reader = new AtomicReference<>();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // The handler is installed on whatever thread reads, so an exception escaping that thread
        // is collected instead of crashing the test run.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
                reader.set(Thread.currentThread());
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // A third click starts again, now with a source that fails at once.
        button.performClick();
        // Waits up to 1 s for a thread to call read, then up to 1 s for it to end.
        for (int i = 0; i < 100 && reader.get() == null; i++) Thread.sleep(10);
        reader.get().join(1000);
        assertFalse(reader.get().isAlive());
        assertEquals(List.of(), crashes);
    }

    @Test
    @Config(shadows = MicrophoneWithout44100.class)
    public void pauseReleasesTheAudioAndResumeBuildsItAgain() {
        // With 44100 Hz refused by the shadow below, the rebuilt track is expected at 22050 Hz.
        ActivityController<MainActivity> controller = launchGranted();
        MainActivity activity = controller.get();
        AudioRecord recorder = ReflectionHelpers.getField(activity, "audioRec");
        AudioTrack track = ReflectionHelpers.getField(activity, "audioTrack");
        // Pausing must leave the old recorder and track uninitialized and clear the keep-screen-on
        // flag.
        controller.pause();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertFalse(keepsScreenOn(activity));

        // Resuming must build new audio objects rather than reuse the released ones.
        controller.resume();
        AudioRecord newRecorder = ReflectionHelpers.getField(activity, "audioRec");
        AudioTrack newTrack = ReflectionHelpers.getField(activity, "audioTrack");
        assertNotSame(recorder, newRecorder);
        assertEquals(AudioRecord.STATE_INITIALIZED, newRecorder.getState());
        assertEquals(AudioTrack.STATE_INITIALIZED, newTrack.getState());
        assertEquals(22050, newTrack.getSampleRate());
        assertTrue(keepsScreenOn(activity));
    }

    /** A microphone that can't record at 44100 Hz, so the recorder is left uninitialized there. */
    @Implements(AudioRecord.class)
    public static class MicrophoneWithout44100 {
        /**
         * Robolectric matches a shadow method by name and parameter types, so this signature must
         * be that of AudioRecord's native_setup; sampleRate[0] holds the requested rate.
         */
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
                long nativeRecorder, int maxSharedAudioHistoryMs, int halInputFlags) {
            return sampleRate[0] == 44100 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }
    }

    @Test
    public void recreateKeepsTheChosenDelay() {
        ActivityController<MainActivity> controller = launchGranted();
        // 2300 ms set before recreate must come back as both progress and label in the new
        // instance.
        setDelay(controller.get(), 2300);
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(2300, ((SeekBar) activity.findViewById(R.id.delaytimeBar)).getProgress());
        assertEquals("2.3秒", delayText(activity));
    }

    /** Launches, then grants the microphone and resumes, as Android does after its dialog. */
    private static ActivityController<MainActivity> launchGranted() {
        // The denied launch shows its intro dialog first, so callers see that dialog ahead of any
        // shown after the grant.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return controller.pause().resume();
    }

    private static void setDelay(MainActivity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.delaytimeBar);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch; calling it as a released finger
        // would is where the snapping and label update are checked.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String delayText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.delaytimeView)).getText().toString();
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // True only while the window's FLAG_KEEP_SCREEN_ON bit is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static List<String> shownDialogTitles() {
        List<String> titles = new ArrayList<>();
        // Titles come in the order the dialogs were shown since the last reset; each dialog is
        // cast to AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }

    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first dialog with that title wins; none found fails the test with the title in
            // the message.
            if (title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void clickAndIdle(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs work the click posted, such as a permission request or a
        // started activity, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
