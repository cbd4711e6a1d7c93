/*
 * Records microphone audio with AudioRecord on its own thread and delivers it to the registered
 * callback as AudioFrame objects. configure picks encoding, channel layout, sample rate and buffer
 * size, so it has to run before startCapture. startCapture creates the recorder, enables echo
 * cancelling when the device offers it, and starts readLoop. stopCapture ends the loop, waits for
 * the thread and releases the recorder and effect. The shared state value gates both methods and
 * decides whether data that has been read is delivered.
 */
package app.capture;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import callback.AudioCallback;
import config.AudioConfig;
import core.AudioFrame;
import core.CaptureBase;

import java.util.Arrays;
import java.util.Map;

public class MicCapture extends CaptureBase {
    private static final String TAG = "MicCapture";
    
    private AudioRecord audioRecord;
    private int sampleRate;
    private int channelConfig;
    private int encoding;
    private int bufferSize;
    private Thread recordThread;
    private volatile boolean recording;
    private AudioCallback dataCallback;
    private AudioEffect echoCanceler;
    
    /**
     * Defaults until configure runs: the first encoding, the first channel config and the fifth
     * sample rate of AudioConfig. readLoop reports channelConfigs[0] as one channel and
     * channelConfigs[1] as two.
     */
    public MicCapture() {
        this.encoding = AudioConfig.encodings[0];
        this.channelConfig = AudioConfig.channelConfigs[0];
        this.sampleRate = AudioConfig.sampleRates[4];
    }

    @Override
    public void setCallback(AudioCallback callback) {
        this.dataCallback = callback;
    }

    /**
     * Returns early when state is already 0, so a second call does nothing; state goes to 0 before
     * anything else, so readLoop stops delivering at once.
     */
    @Override
    public synchronized void stopCapture() {
        //如果已经停了 就提前返回
        synchronized (state) {
            if (state.get() == 0) {
                return;
            }
            state.set(0);
        }
        // Clearing recording ends readLoop after its current read; the join waits for that, so the
        // recorder is not stopped and released while read is still using it.
        recording = false;
        if(recordThread!=null){
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping the imageReaderThread::::::::"+e.getMessage() );
            }
        }
        recordThread = null;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        Log.d(TAG, "MicCapture released:::::");
    }

    /**
     * encodings and sampleRate are required keys. channelNum "2" switches to stereo and "1" to mono;
     * any other value keeps the current channel config. The buffer is twice the minimum, so 3840
     * becomes 7680 bytes.
     */
    public void configure(Map<String,String> programConfigs) {
        this.encoding = Integer.parseInt(programConfigs.get("encodings"));
        String channelNum= programConfigs.get("channelNum");
        if(channelNum!=null && !"".equals(channelNum)){
            if(Integer.parseInt(channelNum)==2){
                this.channelConfig = AudioConfig.channelConfigs[1];
            } else if(Integer.parseInt(channelNum)==1){
                this.channelConfig = AudioConfig.channelConfigs[0];
            }
        }
        this.sampleRate = Integer.parseInt(programConfigs.get("sampleRate"));
        int minBufferSize =  AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, encoding);
        this.bufferSize = minBufferSize*2;
    }

    /**
     * State 1 means the recorder is already running, and the call returns. State 2 is switched
     * back to 1 without creating a new recorder, so readLoop resumes delivering. Only from other
     * states is a new recorder built.
     */
    public synchronized void startCapture() {
        Log.d(TAG, "MicCapture start recording::::::");
        synchronized (state) {
            if (state.get() == 1) {
                return;
            } else if (state.get() == 2) {
                state.set(1);
                return;
            }
        }

        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                encoding,
                bufferSize
        );
        // The effect is created on the recorder's session and released with the recorder.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        recordThread = new Thread(() -> readLoop());

        if (audioRecord != null) {
            audioRecord.startRecording();
            // State and recording are set before the thread starts; otherwise readLoop would see
            // recording as false and exit at once.
            state.set(1);
            recording = true;
            recordThread.start();
            if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                Log.e(TAG, "MicCapture start recording failed.");
            }
        } else {
            Log.e(TAG, "MicCapture failed to start");
        }
    }


    //音频采集的线程，不断读取数据
    private void readLoop() {
        // One array serves the whole loop and every full frame shares it, so a callback that keeps
        // the data must copy it. A short read goes out as a copy of the bytes read.
        byte[] buffer = new byte[bufferSize];
        // A negative read ends the loop but leaves state unchanged. Frames read while state is not
        // 1 are dropped, yet reading continues.
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                Log.e(TAG, "MicCapture read error " + read);
                break;
            } else {
                AudioFrame frame = new AudioFrame();
                // If channelConfig matches neither known config, channelCount is left unset.
                if(channelConfig==AudioConfig.channelConfigs[0]){
                    frame.channelCount=1;
                } else if(channelConfig==AudioConfig.channelConfigs[1]){
                    frame.channelCount=2;
                }
                frame.sampleRate=sampleRate;
                frame.data= read==buffer.length ? buffer : Arrays.copyOf(buffer, read);
                //如果已经 暂停了 就先放弃这次
                synchronized (state) {
                    if (state.get() != 1) {
                        continue;
                    }
                }
                if(dataCallback!=null){
                    dataCallback.onAudioFrame(frame);
                }
            }
        }
    }
    
}
