/*
 * Mixes up to sixteen looping ambient sounds, each tied to its own seek bar, with menu actions to
 * play, pause and schedule a timed stop. Releasing a bar goes through onStopTrackingTouch to
 * updateVolume, which creates, re-volumes or releases the matching MediaPlayer field. startPlaying
 * builds a player for every bar above zero, and stopMusic releases all of them and clears the
 * playing flag, which updateVolume reads to decide whether a new player starts at once. A Timer
 * held in schedule stops everything after the picked delay, and every call to stopMusic also
 * cancels a pending timer.
 */
package com.pelrodor.inc.naturesounds2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements SeekBar.OnSeekBarChangeListener, TimePickerDialog.OnTimeSetListener {

  /**
   * Each field holds one sound's player, or null when its bar is at zero or nothing has been
   * built; helpers return the new value and callers store it back.
   */
  MediaPlayer bird=null;
  MediaPlayer river=null;
  MediaPlayer waterfall=null;
  MediaPlayer ocean=null;
  MediaPlayer underwater=null;
  MediaPlayer rain=null;
  MediaPlayer thunder=null;
  MediaPlayer snow=null;
  MediaPlayer owl=null;
  MediaPlayer desert=null;
  MediaPlayer wheat=null;
  MediaPlayer cricket=null;
  MediaPlayer fire=null;
  MediaPlayer train=null;
  MediaPlayer city=null;
  MediaPlayer factory=null;

  /**
   * Set by the first back press and cleared 3 seconds later; a second press while it is true
   * leaves the activity.
   */
  boolean quit=false;
  /**
   * True from startPlaying until the next stopMusic; updateVolume starts a newly created player
   * only while this is set.
   */
  boolean playing=false;
  /**
   * Non-null while a timed stop is pending; onTimeSet uses this to choose between the "set" and
   * "change" wording.
   */
  Timer schedule=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Every bar reports to this activity, but only the release of a touch is acted on, so volume
    // changes apply when the finger lifts rather than while dragging.
    SeekBar sb = findViewById(R.id.seekBar_bird);
    sb.setOnSeekBarChangeListener(this);
    SeekBar sb1 = findViewById(R.id.seekBar_river);
    sb1.setOnSeekBarChangeListener(this);
    SeekBar sb2 = findViewById(R.id.seekBar_waterfall);
    sb2.setOnSeekBarChangeListener(this);
    SeekBar sb3 = findViewById(R.id.seekBar_ocean);
    sb3.setOnSeekBarChangeListener(this);
    SeekBar sb4 = findViewById(R.id.seekBar_underwater);
    sb4.setOnSeekBarChangeListener(this);
    SeekBar sb5 = findViewById(R.id.seekBar_rain);
    sb5.setOnSeekBarChangeListener(this);
    SeekBar sb6 = findViewById(R.id.seekBar_thunder);
    sb6.setOnSeekBarChangeListener(this);
    SeekBar sb7 = findViewById(R.id.seekBar_snow);
    sb7.setOnSeekBarChangeListener(this);
    SeekBar sb8 = findViewById( R.id.seekBar_owl);
    sb8.setOnSeekBarChangeListener(this);
    SeekBar sb9 = findViewById( R.id.seekBar_desert);
    sb9.setOnSeekBarChangeListener(this);
    SeekBar sb10 = findViewById( R.id.seekBar_wheat);
    sb10.setOnSeekBarChangeListener(this);
    SeekBar sb11 = findViewById( R.id.seekBar_cricket);
    sb11.setOnSeekBarChangeListener(this);
    SeekBar sb12 = findViewById( R.id.seekBar_fire);
    sb12.setOnSeekBarChangeListener(this);
    SeekBar sb13 = findViewById( R.id.seekBar_train);
    sb13.setOnSeekBarChangeListener(this);
    SeekBar sb14 = findViewById( R.id.seekBar_city);
    sb14.setOnSeekBarChangeListener(this);
    SeekBar sb15 = findViewById( R.id.seekBar_factory);
    sb15.setOnSeekBarChangeListener(this);


  }

@Override
public void onBackPressed() {
	if(quit){
		super.onBackPressed();
	}else{
		quit=true;
		Toast.makeText(this, R.string.label_back, Toast.LENGTH_SHORT).show();
		// The Handler is created on the UI thread, so the reset of quit also runs there, 3000 ms
		// after the toast.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run(){
				quit=false;
			}
		}, 3000);



	}
}
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Pins the screen to portrait after any configuration change delivered here.
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean out=true;
    if(item.getItemId()==R.id.action_play){
      // Stopping first releases all players and clears playing, so startPlaying's guard passes and
      // players are rebuilt from the current bar values.
      stopMusic(true);
      startPlaying();

    }else if(item.getItemId()==R.id.action_pause){
      stopMusic(true);
    } else if(item.getItemId()==R.id.action_timer){
      // The activity is handed to the fragment so the dialog reports the confirmed time to
      // onTimeSet.
      DialogFragment newFragment = new TimePickerFragment(this);
      newFragment.show(getSupportFragmentManager(), "timePicker");
    }else{
      out = super.onOptionsItemSelected(item);
    }
    return out;
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    String message;
    if(this.schedule!=null) {
      message = this.getResources().getString(R.string.label_time_change);
    }else{
      message = this.getResources().getString(R.string.label_time_set);
    }
    // Parts with a zero value are left out: 1 hour 30 minutes yields prefix, "1", hours text,
    // "and", "30", minutes text, while 0:00 yields the prefix alone.
    if(hourOfDay>0){
      message = message + " "+hourOfDay+" "+this.getResources().getString(R.string.hours);
    }
    if(hourOfDay>0 && minute>0){
      message = message + " "+this.getResources().getString(R.string.and);
    }
    if(minute>0){
      message = message + " "+minute+" "+this.getResources().getString(R.string.minutes);
    }
    Toast.makeText(this,message,Toast.LENGTH_SHORT).show();

    // Passing false cancels any earlier timer without a toast before the new one replaces it, then
    // playback restarts from the bar values.
    stopMusic(false);
    startPlaying();

    this.schedule = new Timer();
    // The task runs on the Timer's own thread, and it calls stopMusic(false), so no Toast is shown
    // from there.
    this.schedule.schedule(new TimerTask() {
      @Override
      public void run() {
        stopMusic(false);
        schedule = null;
      }
    }, (60000*60*hourOfDay)+(60000*minute));
  }

  @SuppressLint("ValidFragment")
  public static class TimePickerFragment extends DialogFragment {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    MainActivity ma;

    public TimePickerFragment(){

    }

    TimePickerFragment(MainActivity activ){
      ma = activ;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Opens at 0:03 in 24-hour mode and delivers the confirmed time to ma.
      TimePickerDialog dialog =  new TimePickerDialog(getActivity(), ma, 0,3, true){

        // Overridden with an empty body, so the dialog does nothing on each change of the picker.
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        }

      };
      dialog.setTitle(R.string.title_timer);
      return dialog;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases every player and cancels a pending timer when the activity is destroyed.
    stopMusic(false);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // A progress of 50 gives a volume of 0.5.
    float volume = (float)seekBar.getProgress()/100;
    switch(seekBar.getId()){
      case R.id.seekBar_bird:
        bird = updateVolume(bird, volume, R.raw.birds_s);
        break;
      case R.id.seekBar_river:
        river = updateVolume(river, volume, R.raw.river_s);
        break;
      case R.id.seekBar_waterfall:
        waterfall = updateVolume(waterfall, volume, R.raw.waterfall_s);
        break;
      case R.id.seekBar_ocean:
        ocean = updateVolume(ocean, volume, R.raw.ocean_s);
        break;
      case R.id.seekBar_underwater:
        underwater = updateVolume(underwater, volume, R.raw.underwater_s);
        break;
      case R.id.seekBar_rain:
        rain = updateVolume(rain, volume, R.raw.rain_s);
        break;
      case R.id.seekBar_thunder:
        thunder = updateVolume(thunder, volume, R.raw.thunderstorm_s);
        break;
      case R.id.seekBar_snow:
        snow = updateVolume(snow, volume, R.raw.snow_s);
        break;
      case R.id.seekBar_owl:
        owl = updateVolume(owl, volume, R.raw.owl_s);
        break;
      case R.id.seekBar_desert:
        desert = updateVolume(desert, volume, R.raw.desert_s);
        break;
      case R.id.seekBar_wheat:
        wheat = updateVolume(wheat, volume, R.raw.wheatfield_s);
        break;
      case R.id.seekBar_cricket:
        cricket = updateVolume(cricket, volume, R.raw.cricket_s);
        break;
      case R.id.seekBar_fire:
        fire = updateVolume(fire, volume, R.raw.fireplace_s);
        break;
      case R.id.seekBar_train:
        train = updateVolume(train, volume, R.raw.train_s);
        break;
      case R.id.seekBar_city:
        city = updateVolume(city, volume, R.raw.cityscape_s);
        break;
      case R.id.seekBar_factory:
        factory = updateVolume(factory, volume, R.raw.factory_s);
        break;
    }

  }

  private MediaPlayer updateVolume(MediaPlayer mp, float vol, int musicId){
    // Three cases: zero releases the player and stores null; no player yet creates a looping one,
    // started only while playing, otherwise prepared silently; an existing player only has its
    // volume changed.
    if(vol<=0) {
      mp = stopMusic(mp);
    }else if(mp==null){
      mp = MediaPlayer.create(this, musicId);
      mp.setVolume(vol, vol);
      mp.setLooping(true);
      if(this.playing){
        mp.start();
      }
    }else{
      mp.setVolume(vol, vol);
    }
    return mp;
  }

  /**
   * The toast is shown only when showText is true and a timer was actually cancelled.
   */
  public void stopMusic(boolean showText){
    bird = stopMusic(bird);
    river = stopMusic(river);
    waterfall = stopMusic(waterfall);
    ocean = stopMusic(ocean);
    underwater = stopMusic(underwater);
    rain = stopMusic(rain);
    thunder = stopMusic(thunder);
    snow = stopMusic(snow);
    owl = stopMusic(owl);
    desert = stopMusic(desert);
    wheat = stopMusic(wheat);
    cricket = stopMusic(cricket);
    fire = stopMusic(fire);
    train = stopMusic(train);
    city = stopMusic(city);
    factory = stopMusic(factory);
    playing=false;
    if(this.schedule!=null) {
      this.schedule.cancel();
      this.schedule = null;
      if(showText) {
        Toast.makeText(this, R.string.label_time_stop, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private MediaPlayer stopMusic(MediaPlayer mp){
    if(mp!=null){
      // Whether reset and release succeed or throw, the reference is dropped so the caller's field
      // becomes null.
      try {
        mp.reset();
        mp.release();
        mp=null;
      } catch(Exception e) {
        mp=null;
      }
    }
    return mp;
  }

  public void startPlaying(){
    // Repeated calls do nothing until stopMusic clears playing, so existing players are not
    // overwritten while sounding.
    if(!playing) {
      bird = playSound(R.raw.birds_s, R.id.seekBar_bird);
      river = playSound(R.raw.river_s, R.id.seekBar_river);
      waterfall = playSound(R.raw.waterfall_s, R.id.seekBar_waterfall);
      ocean = playSound(R.raw.ocean_s, R.id.seekBar_ocean);
      underwater = playSound(R.raw.underwater_s, R.id.seekBar_underwater);
      rain = playSound(R.raw.rain_s, R.id.seekBar_rain);
      thunder = playSound(R.raw.thunderstorm_s, R.id.seekBar_thunder);
      snow = playSound(R.raw.snow_s, R.id.seekBar_snow);
      owl = playSound(R.raw.owl_s, R.id.seekBar_owl);
      desert = playSound(R.raw.desert_s, R.id.seekBar_desert);
      wheat = playSound(R.raw.wheatfield_s, R.id.seekBar_wheat);
      cricket = playSound(R.raw.cricket_s, R.id.seekBar_cricket);
      fire = playSound(R.raw.fireplace_s, R.id.seekBar_fire);
      train = playSound(R.raw.train_s, R.id.seekBar_train);
      city = playSound(R.raw.cityscape_s, R.id.seekBar_city);
      factory = playSound(R.raw.factory_s, R.id.seekBar_factory);
      playing = true;
    }
  }

  /**
   * Reads the bar's current progress; a bar at zero gets no player and its field is set to null.
   */
  private MediaPlayer playSound(int idMusic, int idView){
    SeekBar sb = findViewById(idView);
    float volume = (float)sb.getProgress()/100;
    MediaPlayer mp=null;
    if(volume>0){
      // Looping is set right after start, so the sound repeats until released.
      mp=MediaPlayer.create(this, idMusic);
      mp.setVolume(volume, volume);
      mp.start();
      mp.setLooping(true);
    }
    return mp;
  }
}
