/*
 * Runs a delayed auditory feedback loop: microphone audio is recorded and played back on the
 * voice-call stream after a delay chosen on a seek bar. stageNum gates the flow: at 0, onResume
 * asks for the recording permission, and startMainActivity moves it to 1, wires the controls and
 * shows the dialogs. Later onResume calls build the recorder and its matching track through
 * setAudioRecord. The start/stop button launches a worker thread that queues chunks and plays them
 * back late, and the volatile running flag ends that thread when it is cleared by the button, by
 * seek bar changes or by onPause.
 */
package com.ya.dafapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;

public class MainActivity extends AppCompatActivity {
    /**
     * Written on the UI thread and polled by the worker loop; volatile so the worker sees the
     * change and leaves its loop.
     */
    private volatile boolean running;
    private AudioRecord audioRec = null;
    private AudioTrack audioTrack;
    /**
     * Byte size of each read and of the track buffer, taken from the rate that setAudioRecord
     * accepts.
     */
    private int bufSize;
    private int samplingRate;

    private Button startstopButton1;
    private SeekBar skBar1;
    private TextView dtView1;
    private long delaytime = 1000;
    private CanvasBackgroundView mBackgroundView;
    /**
     * 0 before permission, 1 once startMainActivity has run, 2 after Cancel on the notice dialog,
     * which stops onNavigation from showing the notice again.
     */
    int stageNum = 0;

    private String  URL = "https://play.google.com/store/apps/details?id" +
            "=com.stuttertool" ;
    private Uri URI = Uri.parse(URL);
    private int REQUEST_CODE_PERMISSION = 1;
    String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Seek bar values are milliseconds: the delay snaps to multiples of 100 between 100 and 15000.
     */
    private static int skmaxvalue = 15000;
    private static int skminvalue = 100;
    private static int unitvalue = 100;
    /**
     * Tried in this order by setAudioRecord, so the highest rate that initializes wins.
     */
    private static int[] mSampleRates = new int[]{44100, 22050, 11025, 8000};

    //default 画面構築
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        mBackgroundView = findViewById(R.id.background_view);
        mBackgroundView.setVisibility(View.VISIBLE);
        // On a newly created activity stageNum is still 0 here, so setup waits for onResume and
        // the permission check.
        if (stageNum > 0) {
            mBackgroundView.setStyle(-1);
            mBackgroundView.setVisibility(View.INVISIBLE);
            startSetting();
        }
    }

    public void startSetting() {
        startstopButton1 = findViewById(R.id.startstopButton);
        skBar1 = findViewById(R.id.delaytimeBar);
        dtView1 = findViewById(R.id.delaytimeView);
        setTextViewValue();

        startstopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingAndPlay();
            }
        });

        //Seekbar
        skBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the released bar value: below 100 becomes 100, exactly 15000 stays, and
                // anything else rounds to the nearest 100 with an exact half rounding down, e.g.
                // 1250 gives 12 with remainder 50 (not above 50), so 1200, while 1251 gives 1300.
                int newbar;
                int skbarvalue = seekBar.getProgress();
                if (skbarvalue < skminvalue) {
                    newbar = skminvalue;
                } else if (skbarvalue == skmaxvalue) {
                    newbar = skmaxvalue;
                } else {
                    newbar = skbarvalue / unitvalue;
                    if (skbarvalue % unitvalue > unitvalue * 0.5) newbar = newbar + 1;
                    newbar = unitvalue * newbar;
                }
                skBar1.setProgress(newbar);
                setTextViewValue();
            }
        });
        onNavigation();
    }

    public void onNavigation() {
        // The notice is shown only at stage 1, stacked with the usage dialog that follows, which
        // is shown on every call.
        if (stageNum > 0 && stageNum < 2) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("お知らせ");
            alertDialog.setMessage( "・吃音当事者・研究者向けの\n" +
                            "　新作アプリを作りました。\n" +
                            "・DAF、テキスト読み上げ、" + "\n" +
                            "　メトロノームの機能を持ちます。\n" +
                            "・OKボタンでインストール\n" +
                            "　画面に飛びます。\n" +
                            "・Cancelボタンで\n" +
                            "　この画面を閉じます。\n" );
            alertDialog.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, URI);
                            startActivity(intent);
                        }
                    });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stageNum = 2;
                }
            });
            alertDialog.create().show();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("使い方");
        alertDialog.setMessage("・start/stopボタンで" + "\n" +
                        "　録音と再生ができます。" + "\n" +
                        "・シークバーで音声の遅延時間が" + "\n" +
                        "　調整できます。" + "\n" +
                        "・イヤホンの使用を推奨します。\n");
        alertDialog.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.create().show();
    }


    //state処理
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only after setup do the track, recorder and bar exist; the bar position is saved under
        // "skbarvalue" for onRestoreInstanceState.
        if(stageNum > 0) {
            running = false;
            audioTrack.release();
            audioRec.release();
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            int skbarvalue = skBar1.getProgress();
            outState.putInt("skbarvalue", skbarvalue);
        }
    }

    //state処理
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebinds the views and restores the saved bar position, which also resets delaytime
        // through setTextViewValue.
        if(stageNum > 0) {
            running = false;
            int skbarvalue = savedInstanceState.getInt("skbarvalue");
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startstopButton1 = findViewById(R.id.startstopButton);
            skBar1 = findViewById(R.id.delaytimeBar);
            dtView1 = findViewById(R.id.delaytimeView);
            skBar1.setProgress(skbarvalue);
            setTextViewValue();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(stageNum == 0){
            checkRecordPermission();
        }
        else{
            mBackgroundView.setStyle(-1);
            mBackgroundView.setVisibility(View.INVISIBLE);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A fresh recorder, and through setAudioRecord a fresh track, is built on each resume
            // because onPause releases both.
            running = false;
            audioRec = setAudioRecord();
        }
    }

    @Override
    protected void onPause() {
        // Clearing running first lets the worker loop end; the catch swallows any exception thrown
        // while stopping or releasing.
        if(stageNum > 0) {
            running = false;
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try{
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) audioTrack.stop();
                audioTrack.release();
                audioRec.stop();
                audioRec.release();
            }
            catch(java.lang.Exception e){
            }
        }
        super.onPause();
    }

    public void setTextViewValue() {
        // Changing the delay ends any running worker loop, since the backlog it has built holds
        // the old delay.
        running = false;
        int skbarvalue = skBar1.getProgress();
        delaytime = skbarvalue;
        // Progress is in milliseconds, so 1500 shows as "1.5秒".
        float value_f = (float) skbarvalue / 1000;
        dtView1.setText(String.valueOf(value_f) + "秒");
    }

    private void recordingAndPlay() {
        // Toggles: a running loop is stopped by clearing the flag and stopping both devices;
        // otherwise the recorder starts before running is set so the first read has data.
        if (running == true) {
            running = false;
            audioRec.stop();
            audioTrack.stop();
        } else {
            audioRec.startRecording();
            running = true;
            Toast.makeText(this, "録音/再生を始めます\n", Toast.LENGTH_SHORT).show();
            audioTrack.play();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each read fills at most bufSize bytes; only the r bytes actually read are
                    // copied, so short reads yield short chunks.
                    byte[] readData = new byte[bufSize];
                    boolean timemesu = true;
                    boolean timemesuend = true;
                    long starttime = 0 ;
                    byte[] writeData;

                    // Recorded chunks are queued; playback of the oldest chunk starts once the delay has elapsed
                    Deque<byte[]> queue = new ArrayDeque<>(1000);
                    while (running == true) {

                        if(timemesu == true) {
                            timemesu = false;
                            starttime = System.currentTimeMillis();
                        }
                        // read returns a negative error code once the recorder is released or
                        // fails; the loop ends there.
                        int r = audioRec.read(readData, 0, readData.length);
                        if (r < 0) break;
                        writeData = new byte[r];
                        System.arraycopy(readData, 0, writeData, 0, r);
                        queue.offerFirst(writeData);
                        // Until delaytime ms have passed since the loop began, chunks only pile
                        // up; after that, each new chunk is matched by playing the oldest one, so
                        // the queue length, and with it the lag, stays fixed, e.g. 1000 ms of
                        // buffered audio keeps playback about one second behind.
                        if(timemesuend == true) {
                            long nowtime = System.currentTimeMillis();
                            if (nowtime - starttime >= delaytime)  timemesuend = false;
                        }else {
                            writeData = queue.pollLast();
                            audioTrack.write(writeData, 0, writeData.length);
                        }
                    }
                }
            }).start();
        }
    }

    public void setAudioTrack() {
        // Stereo 16-bit output at the rate and buffer size chosen for the recorder, so each
        // recorded chunk can be written straight to the track.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, samplingRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
    }

    public AudioRecord setAudioRecord() {
        AudioRecord recorder = null;
        for (int rate : mSampleRates) {
            try {
                // The minimum output buffer size for the rate is also used as the recorder's
                // buffer, so reads and writes share one chunk size.
                int tmpbuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (tmpbuf == AudioTrack.ERROR_BAD_VALUE) continue;
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, tmpbuf);
                // A recorder that fails to initialize is released and the next rate is tried; the
                // first rate whose recorder initializes sets the buffer size, rate and track.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = null;
                    continue;
                }
                bufSize = tmpbuf;
                samplingRate = rate;
                setAudioTrack();
                return recorder;
            } catch (Exception e) {
            }
        }
        // Null when no rate initializes; bufSize and samplingRate then keep their earlier values.
        return recorder;
    }

    public void checkRecordPermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // With the permission granted, setup runs; otherwise an explanation dialog leads to the
        // system request, and the next onResume checks again.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startMainActivity();
        }
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("はじめに");
            alertDialog.setMessage("・インストールしていただき\n" +
                            "　誠にありがとうございます。\n" +
                            "・このアプリを使うためには、\n" +
                            "　マイクの使用を許可して\n" +
                            "　いただく必要があります。");
            alertDialog.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getRecordPermission();
                        }
                    });
            alertDialog.create().show();
        }
    }
    public void getRecordPermission(){
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSION);
    }
    public void startMainActivity(){
        // The stage guard makes setup run once; onResume is called directly so the recorder and
        // track are built now that stageNum is above 0.
        if(stageNum == 0) {
            stageNum = 1;
            mBackgroundView.setStyle(-1);
            mBackgroundView.setVisibility(View.INVISIBLE);
            startSetting();
            onResume();
        }
    }
}
