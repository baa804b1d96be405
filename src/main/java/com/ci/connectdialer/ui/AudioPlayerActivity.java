/*
 * Plays one recorded file, whose path comes from the filePath and fileName extras, under a
 * MediaController. A proximity sensor switches output between the music stream and the voice-call
 * stream. onResume registers the sensor and calls preparePlayer, which releases any old
 * MediaPlayer and prepares a new one asynchronously. onPrepared then attaches the controller,
 * seeks to resumePosition and starts playback when startOnPrepare allows. Because pause saves the
 * position, each rebuilt player continues where the last one stopped, and onPause and onStop
 * release the player, so it exists only while the activity is resumed.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.tajahmed.social.R;

import java.io.File;

public class AudioPlayerActivity extends Activity implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, MediaController.MediaPlayerControl {

    /**
     * Decides whether onPrepared starts playback. It is true at first, so a file plays as soon as
     * it opens.
     */
    private boolean startOnPrepare = true;
    /**
     * At the next preparePlayer, true selects STREAM_MUSIC and false selects STREAM_VOICE_CALL.
     */
    private boolean speakerOn = true;

    private MediaPlayer mediaPlayer = null;

    private MediaController controller;

    private SensorManager sensorManager;
    private Sensor proximitySensor;

    private AudioManager audioManager;
    private String fullPath;
    /**
     * pause saves the position before release, so the new player created in onResume continues
     * from there.
     */
    @Override
    protected void onPause()
    {
        sensorManager.unregisterListener(this);
        if(mediaPlayer != null )
        {
            Log.d("Mediaplayer", "release, onPause");
            if(controller != null && controller.isShowing()) {
                Log.d("Mediaplayer", "Hide controller");
                controller.hide();
            }
            pause();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sensorManager.registerListener(this,
                proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        preparePlayer();
    }



    /**
     * A stream type takes effect only before preparation, so switching output always means
     * building a new player. Errors are printed, and the player is left unprepared.
     */
    public void preparePlayer()
    {
        if(mediaPlayer != null )
        {
            Log.d("Mediaplayer", "release, Reset");
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.d("Mediaplayer", "new player");
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            if(speakerOn) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }



            mediaPlayer.setDataSource(fullPath);
            mediaPlayer.prepareAsync();

        } catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * A reading of 0 means near. Near while playing: pause, switch to the voice-call stream and
     * rebuild with auto-start, so playback continues at the ear. Near while paused: only reset to
     * the speaker without auto-start. Far: pause any playback and switch back to the speaker
     * without auto-start if the voice stream was in use. In every far case the player is rebuilt
     * at the saved position.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] == 0) {

                if(isPlaying()) {
                    pause();
                    speakerOn = false;
                    startOnPrepare = true;

                    preparePlayer();
                }
                else {
                    speakerOn = true;
                    startOnPrepare = false;
                }


            }
            else {


                if(mediaPlayer != null && isPlaying()) {
                    pause();

                }

                if(speakerOn == false) {
                    speakerOn = true;
                    startOnPrepare = false;
                }

                preparePlayer();




            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int sensorAccuracy) {

    }


    /**
     * Offers the file through a chooser as audio/wav, using a file URI built from fullPath.
     */
    public void shareAudio()
    {

        Intent share = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(fullPath));
        share.setType("audio/wav");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share audio using"));
    }

    @Override
    public void onBackPressed()
    {
        controller.hide();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId()) {
            case R.id.share_toolbar:
                shareAudio();
                break;

            case R.id.back_toolbar_share:
                onBackPressed();
                break;
        }

    }

    /**
     * Rewinds to 0 and resets resumePosition, so a rebuilt player starts from the beginning. pause
     * does nothing here because playback has already stopped.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        try {
            mediaPlayer.seekTo(0);

            resumePosition = 0;
            controller.show(0);
            pause();
        }
        catch (IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
    }
    /**
     * onPause normally leaves mediaPlayer null first, and then this block is skipped.
     */
    @Override
    protected void onStop()
    {
        try {
            if ( mediaPlayer != null )
            {
                Log.d("Mediaplayer", "release, onStop");
                if(controller != null && controller.isShowing() == true) {
                    Log.d("Mediaplayer", "Hide controller");
                    controller.hide();
                }


                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            }


        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean canPause() {

        return true;
    }

    @Override
    public boolean canSeekBackward() {

        return true;
    }

    @Override
    public boolean canSeekForward() {

        return true;
    }

    @Override
    public int getAudioSessionId() {

        return 0;
    }

    @Override
    public int getBufferPercentage() {

        return 0;
    }

    /**
     * Returns 0 when the player is missing or in an invalid state; the missing case ends in the
     * generic catch.
     */
    @Override
    public int getCurrentPosition() {

        int time = 0;
        try{
            time = mediaPlayer.getCurrentPosition();
        }
        catch (IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
        catch (Exception e) {
        }
        return time;
    }

    /**
     * Like getCurrentPosition, this falls back to 0 for a missing or unprepared player.
     */
    @Override
    public int getDuration() {

        int duration = 0;
        try {
           duration = mediaPlayer.getDuration();
        }
        catch (IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
        catch (Exception e) {
        }
        return duration;
    }
    /**
     * The position in ms saved by pause and reset to 0 by onCompletion. onPrepared seeks each new
     * player to it.
     */
    private int resumePosition = 0;
    /**
     * Returns false when there is no player, so pause, start and the sensor handler need no
     * separate null check.
     */
    @Override
    public boolean isPlaying() {

        boolean isPlaying = false;
        try {
            if(mediaPlayer != null) {
                isPlaying = mediaPlayer.isPlaying();
            }

        }
        catch(IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch (IllegalStateException error) {
            error.printStackTrace();
        }


        return isPlaying;
    }

    /**
     * Saves the position before pausing, so the next prepared player resumes at the same point.
     */
    @Override
    public void pause() {

        try {
            if(isPlaying()) {
                resumePosition = getCurrentPosition();
                mediaPlayer.pause();

            }
        }
        catch (IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
    }

    @Override
    public void seekTo(int pos) {

        try {
            mediaPlayer.seekTo(pos);
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
    }

    @Override
    public void start() {

        try {
            if(!isPlaying()) {
                mediaPlayer.start();
            }
        }
        catch (IllegalArgumentException error)
        {
            error.printStackTrace();
        }
        catch(IllegalStateException error)
        {
            error.printStackTrace();
        }
    }

    /**
     * The controller is attached only here because the player must be prepared before it can seek
     * or start. The posted runnable seeks, starts playback if allowed, and shows the controller
     * with timeout 0.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {


        Log.d("AudioPlayer", "onPrepared");

        Log.d("Mediaplayer", "onPrepared");

        controller.setMediaPlayer(this);
        controller.setAnchorView(findViewById(R.id.main_audio_view));
        handler.post(new Runnable() {

            @Override
            public void run() {

                controller.setEnabled(true);
                seekTo(resumePosition);
                // When this is false, the player sits prepared at resumePosition until the user
                // starts it. A player that was replaced and released meanwhile is not started.
                if(startOnPrepare == true && mediaPlayer == AudioPlayerActivity.this.mediaPlayer)
                {
                    mediaPlayer.start();
                }
                controller.show(0);

            }
        });
    }

    /**
     * Created during construction on the activity's thread, so posted work runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Only views and the controller are set up here; onResume creates the player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_player);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);


        Intent incomingIntent = getIntent();
        String path = incomingIntent.getExtras().getString("filePath");
        String fileName = incomingIntent.getExtras().getString("fileName");

        ImageView backBtnShare = (ImageView)findViewById(R.id.back_toolbar_share);

        backBtnShare.setOnClickListener(this);


        TextView toolBarTitle = (TextView)findViewById(R.id.toolbartitle);
        ImageView shareAudio = (ImageView)findViewById(R.id.share_toolbar);

        shareAudio.setVisibility(View.VISIBLE);

        shareAudio.setOnClickListener(this);


        // The file name, without ".wav", is also the displayed title.
        fullPath = (path + "/" + fileName);
        final TextView nowPlay = (TextView)findViewById(R.id.now_playing_text);
        nowPlay.setText(fileName.replace(".wav", ""));
        // hide is overridden to do nothing, so the controller stays on screen and every hide call
        // in this class has no effect. The back key pressed in the controller is routed to
        // onBackPressed.
        controller = new MediaController(this) {
            @Override
            public void hide() {}

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    onBackPressed();
                }
                return super.dispatchKeyEvent(event);
            }
        };
    }
}
