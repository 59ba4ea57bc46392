/*
 * Robolectric tests drive MainActivity through its sliders, options menu, timer dialog, back
 * presses, rotation and lifecycle. They then check the media players the activity keeps in its
 * fields, its schedule and playing flag, and the toasts it shows. Before each test, setUp builds a
 * fresh resumed activity. The slide and click helpers imitate a user releasing a seek bar and
 * tapping a menu item.
 */
package com.pelrodor.inc.naturesounds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Every seek bar id the layout must hold; the first test expects each to have max 100 and to
   * start at 0.
   */
  static final int[] SLIDERS = {R.id.seekBar_bird, R.id.seekBar_river, R.id.seekBar_waterfall,
      R.id.seekBar_ocean, R.id.seekBar_underwater, R.id.seekBar_rain, R.id.seekBar_thunder,
      R.id.seekBar_snow, R.id.seekBar_owl, R.id.seekBar_desert, R.id.seekBar_wheat,
      R.id.seekBar_cricket, R.id.seekBar_fire, R.id.seekBar_train, R.id.seekBar_city,
      R.id.seekBar_factory};

  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void setUp() {
    // Gives every data source a 1000 ms clip with no preparation delay; it is set before the
    // activity is built so players made during creation already see it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    // setup() runs create, start, postCreate, resume and visible in turn.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /**
   * Progress maps to volume over the max of 100, so 40 gives 0.4.
   */
  void slide(int id, int progress) {
    SeekBar sb = activity.findViewById(id);
    sb.setProgress(progress);
    // A real drag ends with onStopTrackingTouch, so the helper fires it to reach an activity that
    // reacts on release.
    shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
  }

  void click(int id) {
    shadowOf(activity).clickMenuItem(id);
  }

  @Test
  public void opensSixteenSlidersAndTheMenu() {
    for (int id : SLIDERS) {
      SeekBar sb = activity.findViewById(id);
      assertEquals(100, sb.getMax());
      assertEquals(0, sb.getProgress());
    }
    // RoboMenu lets the test fill a menu directly and read the item titles.
    Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertEquals("Play", menu.findItem(R.id.action_play).getTitle());
    assertEquals("Pause", menu.findItem(R.id.action_pause).getTitle());
    assertEquals("Timer", menu.findItem(R.id.action_timer).getTitle());
  }

  @Test
  public void sliderMixesItsSound() {
    // Before Play, the slider only sets the volume of a player that has not started.
    slide(R.id.seekBar_river, 40);
    assertEquals(0.4f, shadowOf(activity.river).getLeftVolume(), 0.001f);
    assertFalse(activity.river.isPlaying());

    click(R.id.action_play);
    slide(R.id.seekBar_ocean, 60);
    MediaPlayer ocean = activity.ocean;
    assertTrue(ocean.isPlaying());
    slide(R.id.seekBar_ocean, 20);
    assertSame(ocean, activity.ocean);
    assertEquals(0.2f, shadowOf(ocean).getLeftVolume(), 0.001f);
    // Zero releases the player and nulls the field; ShadowMediaPlayer reports END after release.
    slide(R.id.seekBar_ocean, 0);
    assertNull(activity.ocean);
    assertEquals(State.END, shadowOf(ocean).getState());
  }

  @Test
  public void playLoopsEverySoundAboveZero() {
    slide(R.id.seekBar_bird, 30);
    // Kept so the test can check that Play releases this player and replaces it with a new looping
    // one.
    MediaPlayer unstarted = activity.bird;
    click(R.id.action_play);
    assertEquals(State.END, shadowOf(unstarted).getState());
    assertTrue(activity.bird.isPlaying());
    assertTrue(activity.bird.isLooping());
    assertEquals(0.3f, shadowOf(activity.bird).getRightVolume(), 0.001f);
    // River was never moved, so it stays at zero and gets no player.
    assertNull(activity.river);
  }

  @Test
  public void pauseReleasesSoundsAndCancelsTheTimer() {
    slide(R.id.seekBar_bird, 50);
    click(R.id.action_play);
    MediaPlayer bird = activity.bird;
    click(R.id.action_pause);
    assertNull(activity.bird);
    assertEquals(State.END, shadowOf(bird).getState());
    assertEquals(0, ShadowToast.shownToastCount());

    // Calls the time-set callback with a null view to start a one-hour timer without the dialog;
    // the earlier pause had no timer and so showed no toast.
    activity.onTimeSet(null, 1, 0);
    click(R.id.action_pause);
    assertNull(activity.schedule);
    assertEquals("The timer is cancelled", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void timerPlaysThenStopsTheSounds() throws InterruptedException {
    slide(R.id.seekBar_bird, 50);
    click(R.id.action_timer);
    // Runs posted work so the dialog is actually shown.
    shadowOf(Looper.getMainLooper()).idle();
    TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    assertEquals("Stop the sounds in", shadowOf(dialog).getTitle());
    dialog.updateTime(1, 30);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("The sounds will stop in 1 hours and 30 minutes", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.bird.isPlaying());

    // A second call while a timer runs uses the "now" wording.
    activity.onTimeSet(null, 2, 0);
    assertEquals("The sounds will now stop in 2 hours", ShadowToast.getTextOfLatestToast());
    activity.onTimeSet(null, 0, 45);
    assertEquals("The sounds will now stop in 45 minutes", ShadowToast.getTextOfLatestToast());

    // Zero minutes stops at once but off the main looper, so the loop sleeps up to 100 times 50
    // ms, about 5 s, until the schedule clears.
    activity.onTimeSet(null, 0, 0);
    for (int i = 0; i < 100 && activity.schedule != null; i++) {
      Thread.sleep(50);
    }
    assertNull(activity.schedule);
    assertNull(activity.bird);
    assertFalse(activity.playing);
  }

  @Test
  public void backTwiceQuits() {
    activity.onBackPressed();
    assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // Three seconds of looper time let the first press expire, so the next press counts as a first
    // press again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void turnKeepsPortraitAndTheSounds() {
    slide(R.id.seekBar_bird, 50);
    click(R.id.action_play);
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // Setting the width to the height makes the screen look landscape; assertSame then proves the
    // activity was not recreated.
    landscape.screenWidthDp = landscape.screenHeightDp;
    controller.configurationChange(landscape);
    assertSame(activity, controller.get());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(activity.bird.isPlaying());
  }

  @Test
  public void closeReleasesTheSounds() {
    slide(R.id.seekBar_bird, 50);
    click(R.id.action_play);
    MediaPlayer bird = activity.bird;
    // Taking the activity through to destroy must release every player.
    controller.pause().stop().destroy();
    assertEquals(State.END, shadowOf(bird).getState());
  }
}
