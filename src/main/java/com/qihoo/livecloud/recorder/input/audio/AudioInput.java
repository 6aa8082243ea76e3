/*
 * Captures PCM audio from an AudioRecord on its own thread and hands each filled buffer to a
 * single-thread executor, which passes it to doCallback, or passes a zeroed buffer when muted.
 * Buffers cycle between a pool of five and an output queue capped at three. If encoding is off or
 * the output queue is full, a buffer goes straight back to the pool. init builds the recorder at
 * once from the microphone, unless a Bluetooth headset is connected. In that case it asks for SCO,
 * and the broadcast receiver creates and starts the recorder when SCO reports connected. start and
 * pauseTansport only toggle whether captured audio is delivered; stop ends the executor and the
 * receiver; unInit ends capture and restores the audio mode.
 */
package com.qihoo.livecloud.recorder.input.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.qihoo.livecloud.recorder.input.BaseInput;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioInput
 * 音频采集；子线程
 *
 */
public class AudioInput extends BaseInput {
    private final static String TAG = "AudioInput";
    /**
     * Number of byte buffers kept in the input pool; the capture loop ends if it ever finds the
     * pool empty.
     */
    private static final int QUEUE_NUM = 5;
    /**
     * Largest number of captured buffers allowed to wait for the executor; a fourth buffer is
     * dropped and returned to the pool.
     */
    private static final int QUEUE_FRAME = 3;
    private AudioRecord mAudioRecord = null;
    // 音频帧率
    public static final int FRAME_RATE = 25;
    /**
     * Bytes requested per read and the size of every pooled buffer; it is zero until
     * initAudioRecord computes it.
     */
    private int packageSize = 0;
    private byte audioPackage[] = null;
    /**
     * Never written after allocation, so it stays all zero bytes; it is delivered in place of real
     * data while muted.
     */
    private byte audioEmpty[] = null;
    private short volumeArray[] = null;
    private boolean isMute = false;
    private LinkedBlockingQueue<byte[]> mInputQueue = null;
    private LinkedBlockingQueue<byte[]> mOutputQueue = null;
    private ExecutorService mEncodeExecutor = null;
    /**
     * Shared between the caller, the capture thread and executor tasks; clearing it makes the
     * capture loop exit and release the recorder.
     */
    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private boolean isEncoding = false;

    /****
     * 蓝牙相关
     *****/
    private BluetoothBroadcastReceiver mBroadcastReceiver;
    private Context mContext;
    /**
     * Makes the SCO-connected branch create the recorder only once per init; unInit clears it so a
     * later init can record again.
     */
    private AtomicBoolean hasRecorded = new AtomicBoolean(false);

    /**
     * 初始化音频采集;录制的基本设置，采样频率，声道，音频格式等
     */
    @Override
    public boolean init(Context context, MediaSettings setting) {
        if (setting == null || context == null) {
            return false;
        }
        // 是否需要reset audioRecord
        RecorderLogger.i(TAG, "LiveCloud ---AudioInput-init() ");
        // A change in capture settings tears everything down first, so initAudioRecord below finds
        // mAudioRecord null and builds a new recorder. Whether encoding was on is remembered and
        // restored, because unInit clears it.
        if (null != inputSetting && !inputSetting.equalsAudioCapture(setting)) {
            boolean bStartInput = isEncoding;
            stop();
            unInit();
            if (bStartInput) {
                start();
            }
        }
        inputSetting = setting;
        // The application context is kept so the receiver is registered and unregistered on the
        // same long-lived context.
        mContext = context.getApplicationContext();
        if (mContext == null) {
            return false;
        }
        initAudioRecord();
        return true;
    }


    @Override
    public void unInit() {
        RecorderLogger.i(TAG, "audio unInit start");
        // Clearing the flag makes the capture thread leave its loop, stop and release the
        // recorder, and set mAudioRecord to null.
        isRecording.set(false);
        isEncoding = false;
        hasRecorded.set(false);
        if (mInputQueue != null) {
            mInputQueue.clear();
        }
        if (mOutputQueue != null) {
            mOutputQueue.clear();
        }

        long startUninitTime = System.currentTimeMillis();
        // wait for mAudioRecord to be null
        while (null != mAudioRecord && System.currentTimeMillis() - startUninitTime < 1000) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mInputQueue = null;
        mOutputQueue = null;
        RecorderLogger.i(TAG, "audio unInit end");
        if (inputSetting != null) {
            inputSetting = null;
        }

        // Restores the mode saved in initAudioRecord and turns SCO off, undoing the changes made
        // on the Bluetooth path.
        if (audioManager != null) {
            audioManager.setMode(mCurrAudioMode);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * 开始音频编码输入
     */
    @Override
    public void start() {
        // Only sets the flag; the capture thread already runs from init, and from now on its
        // buffers go to the executor instead of back to the pool.
        isEncoding = true;
    }

    /**
     * Capture keeps running; buffers are simply recycled without a callback until start is called
     * again.
     */
    public void pauseTansport() {
        isEncoding = false;
    }

    @Override
    public synchronized void stop() {
        RecorderLogger.i(TAG, "audio stop start");
        isEncoding = false;
        try {
            if (mBroadcastReceiver != null && mContext != null) {
                // The try/catch absorbs the IllegalArgumentException Android throws when
                // unregistering a receiver that is not registered, such as on a second stop.
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mEncodeExecutor != null) {
            // Waits for queued callback tasks to finish before returning. The capture thread is
            // not stopped here and keeps reading, but with isEncoding false and no executor its
            // buffers go back to the pool.
            mEncodeExecutor.shutdown();
            try {
                mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncodeExecutor = null;
        }
        RecorderLogger.i(TAG, "audio stop end");
    }

    public boolean isMute() {
        return isMute;
    }

    // 是否静音
    public void setMute(boolean isMute) {
        RecorderLogger.i(TAG, "LiveCloud------AudioInput-----setMute()--isMute:" + isMute);
        this.isMute = isMute;
    }

    public boolean isEncoding() {
        return isEncoding;
    }

    /**
     * 音频回调
     */
    public interface AudioCallBack {
        void onPcmInput(byte[] buffer, int size);
    }

    /**
     * Builds the pool only once per init, filled with buffers of the current packageSize. If
     * packageSize later changes, the capture loop replaces wrong-sized buffers as it polls them.
     */
    private void initQueue() {
        if (mInputQueue == null) {
            mInputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
            for (int i = 0; i < QUEUE_NUM; i++) {
                byte[] buffer = new byte[packageSize];
                mInputQueue.offer(buffer);
            }
            mOutputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
        }
    }


    private class BluetoothBroadcastReceiver extends BroadcastReceiver {


        /**
         * A sample rate of -1 marks a receiver registered on the microphone path, which turns off
         * all SCO handling in onReceive.
         */
        private int mSampleRate,
                mChannelConfig,
                mSampleDepth,
                mMinTargetSize;

        public BluetoothBroadcastReceiver(int sampleRate,
                                          int channelConfig,
                                          int sampleDepth,
                                          int minTargetSize) {
            mSampleRate = sampleRate;
            mChannelConfig = channelConfig;
            mSampleDepth = sampleDepth;
            mMinTargetSize = minTargetSize;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                RecorderLogger.i(TAG, "Bluetooth, action: " + action);
                // An ACL connect is reported as a headset reconnect and handling stops there; the
                // disconnect branch does nothing.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // notify onConnected
                    doErrorCallBack(ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED, 0);
                    return;
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                }
            }

            // A missing extra defaults to 0, which is STATE_DISCONNECTED, so such intents only log
            // here and fall through to the SCO checks.
            int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
            switch (connectionState) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    RecorderLogger.i(TAG, "Bluetooth device disconnected!");
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    RecorderLogger.i(TAG, "Bluetooth device connecting");
                    break;
                // A connected profile state is reported upward the same way as an ACL connect, and
                // the SCO checks are skipped.
                case BluetoothAdapter.STATE_CONNECTED:
                    RecorderLogger.i(TAG, "Bluetooth device connected");
                    doErrorCallBack(ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED, 0);
                    return;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    RecorderLogger.i(TAG, "Bluetooth device disconnecting!");
                    break;
                default:
                    break;
            }

            // The default -1 equals SCO_AUDIO_STATE_ERROR, so an intent without this extra logs an
            // error below. The hasExtra test then keeps it from retrying SCO.
            int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    -1);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
                // Only the first SCO connection after init creates a recorder; later reconnections
                // only log. A -1 rate means the microphone path already built one.
                if (!hasRecorded.get() && mSampleRate != -1) {
                    hasRecorded.set(true);
                    RecorderLogger.i(TAG, "Bluetooth device, AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    if (null != audioManager) {
                        // SCO and communication mode are switched on before the AudioRecord is
                        // built, using the parameters saved at registration.
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        RecorderLogger.i(TAG, "Bluetooth device, isBluetoothA2dpOn="
                                + audioManager.isBluetoothA2dpOn());
                    }

                    mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                            mChannelConfig,
                            mSampleDepth, mMinTargetSize);
                    startRecord();
                }
            } else {
                if (AudioManager.SCO_AUDIO_STATE_CONNECTING == scoState) {
                    RecorderLogger.i(TAG, "Bluetooth device, AudioManager.SCO_AUDIO_STATE_CONNECTING");
                } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState) {
                    RecorderLogger.i(TAG, "Bluetooth device, AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                } else if (AudioManager.SCO_AUDIO_STATE_ERROR == scoState) {
                    RecorderLogger.i(TAG, "Bluetooth device, AudioManager.SCO_AUDIO_STATE_ERROR");
                }

                if (mSampleRate == -1 || !intent.hasExtra(AudioManager.EXTRA_SCO_AUDIO_STATE)
                        || (AudioManager.SCO_AUDIO_STATE_DISCONNECTED != scoState
                        && AudioManager.SCO_AUDIO_STATE_ERROR != scoState)) {
                    return;
                }
                // On the SCO path, a disconnected or error SCO state waits one second and then asks
                // for SCO again. This blocks the thread that delivers the broadcast.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (audioManager != null) {
                    try {
                        audioManager.startBluetoothSco();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 检测蓝牙耳机（HEADSET）是否已连接
     */
    private boolean isSupportBluetoothRecord() {
        boolean supported = false;
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (null == ba) {
                RecorderLogger.i(TAG, "BluetoothAdapter is null");
            } else if (ba.isEnabled()) { // 打开蓝牙
                RecorderLogger.i(TAG, "Bluetooth isEnabled");
                int a2dp = ba.getProfileConnectionState(BluetoothProfile.A2DP);
                if (BluetoothProfile.STATE_CONNECTED == a2dp && BluetoothProfile.STATE_CONNECTED == ba.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    supported = true;
                    RecorderLogger.i(TAG, "Bluetooth isEnabled A2DP");
                } else {
                    int headset = ba.getProfileConnectionState(BluetoothProfile.HEADSET);
                    if (BluetoothProfile.STATE_CONNECTED == headset) {
                        supported = true;
                        RecorderLogger.i(TAG, "Bluetooth isEnabled HEADSET");
                    } else {
                        int health = ba.getProfileConnectionState(BluetoothProfile.HEALTH);
                        if (BluetoothProfile.STATE_CONNECTED == health) {
                            RecorderLogger.i(TAG, "Bluetooth isEnabled HEALTH");
                        }
                    }
                }
            } else {
                RecorderLogger.i(TAG, "Bluetooth isDisabled");
            }
        } catch (Exception e) {
            RecorderLogger.e(TAG, "AudioInput, " + e.getMessage());
        }
        RecorderLogger.i(TAG, "isSupportBluetoothRecord=" + supported);
        return supported;
    }

    /**
     * Audio mode in effect at init, put back by unInit.
     */
    private int mCurrAudioMode;
    private boolean isBluetoothScoOn;
    private AudioManager audioManager;
    private boolean bluetoothConnected = false;

    private void initAudioRecord() {
        if (inputSetting == null) {
            return;
        }
        RecorderLogger.i(TAG, "AudioInput ---initAudioRecord()");
        // The mode is saved and the headset is probed before any change; the probe runs only when
        // the device supports SCO outside calls.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (null != audioManager) {
            mCurrAudioMode = audioManager.getMode();
            isBluetoothScoOn = audioManager.isBluetoothScoOn();
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                bluetoothConnected = isSupportBluetoothRecord();
            }
        }

        // Everything below runs only when no recorder exists, so a second init with equal settings
        // does not build another recorder or receiver.
        if (mAudioRecord == null) {
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            // A setting of 2 picks stereo and any other value picks mono; a sample depth of 8
            // picks 8-bit PCM and any other value picks 16-bit.
            if (inputSetting.getChannelConfig() == 2) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            int mSampleRate = inputSetting.getSampleRate();
            int sampleDepth = AudioFormat.ENCODING_PCM_16BIT;
            if (inputSetting.getSampleDepth() == 8) {
                sampleDepth = AudioFormat.ENCODING_PCM_8BIT;
            }
            int minBufferSize = AudioRecord.getMinBufferSize(
                    mSampleRate, channelConfig, sampleDepth);
            // One read covers one of 25 frames per second, raised to the platform minimum if
            // smaller. For example, 44100 Hz 16-bit gives 44100 / 25 * 2 = 3528 bytes, unless
            // getMinBufferSize is larger.
            int minTargetSize = getMinTargetBufferSize(sampleDepth,
                    mSampleRate, FRAME_RATE);
            if (minTargetSize < minBufferSize) {
                minTargetSize = minBufferSize;
            }

            int newPackageSize = minTargetSize;
            // Arrays are reallocated only when the size changes, so a re-init with the same size
            // keeps them.
            if (packageSize != newPackageSize) {
                packageSize = newPackageSize;
                audioPackage = new byte[packageSize];
                audioEmpty = new byte[packageSize];
                volumeArray = new short[packageSize / 2];
            }
            initQueue();
            if (mEncodeExecutor == null) {
                mEncodeExecutor = Executors.newFixedThreadPool(1);
            }
            if (!bluetoothConnected) {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig,
                        sampleDepth, minTargetSize);
                startRecord();

                // The receiver still reports headset reconnects on this path; the -1 values stop
                // it from creating a second recorder.
                registerBluetoothReceiver(-1, -1, -1, -1);
            } else {
                if (null != audioManager) {
                    // Restarting SCO asks for a fresh link. No recorder exists until the receiver
                    // sees SCO connected and creates one.
                    audioManager.stopBluetoothSco();
                    audioManager.startBluetoothSco();
                }

                registerBluetoothReceiver(mSampleRate, channelConfig, sampleDepth, minTargetSize);
            }
        }
    }

    private void registerBluetoothReceiver(int sampleRate,
                                           int finalChannelConfig,
                                           int finalSampleDepth,
                                           int finalMinTargetSize) {
        RecorderLogger.i(TAG, "AudioInput-----registerBluetoothReceiver()---sampleRate:" + sampleRate
                + "--finalChannelConfig:" + finalChannelConfig
                + "---finalSampleDepth:" + finalSampleDepth
                + "---finalMinTargetSize" + finalMinTargetSize);
        mBroadcastReceiver = new BluetoothBroadcastReceiver(sampleRate,
                finalChannelConfig, finalSampleDepth, finalMinTargetSize);
        // This action string is BluetoothAdapter's connection-state action. It is combined with
        // SCO audio state changes and ACL events on one receiver.
        IntentFilter bt = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        bt.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        bt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙设备已连接
        bt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);//蓝牙设备连接断开请求
        mContext.registerReceiver(mBroadcastReceiver, bt);
    }


    /**
     * Starts one capture thread per recorder. A recorder that failed to initialize is released and
     * nulled, and a second call while already recording does nothing.
     */
    private void startRecord() {
        if (mAudioRecord == null) {
            RecorderLogger.e(TAG, "mAudioRecord is null");
            return;
        }
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            RecorderLogger.e(TAG, "IllegalStateException protect");
            mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        if (isRecording.get()) {
            return;
        }
        isRecording.set(true);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // After this call completes, the AudioRecord object is in
                    // the RECORDSTATE_RECORDING state, on which other
                    // StartRecording() must not be called.
                    mAudioRecord.startRecording();

                    // The pool is polled without blocking. If every buffer is held by the output
                    // queue or executor and none has returned, the loop ends and capture stops.
                    while (isRecording.get()) {
                        byte[] mPackage = null;
                        if (mInputQueue != null) {
                            mPackage = mInputQueue.poll();
                        }

                        if (mPackage == null) {
                            break;
                        }

                        if (mPackage.length != packageSize) {
                            mPackage = new byte[packageSize];
                            RecorderLogger.i(TAG, "音频正在录制:" + packageSize);
                        }

                        // Reads up to packageSize bytes, blocking until data arrives. A negative
                        // error code ends capture after reporting it.
                        final int audioLength = mAudioRecord.read(mPackage, 0,
                                packageSize);
                        if (audioLength == AudioRecord.ERROR_INVALID_OPERATION
                                || audioLength == AudioRecord.ERROR_BAD_VALUE) {
                            RecorderLogger.e(TAG, "音频录制出错!");
                            doErrorCallBack(ERROR_AUDIO_INPUT_LENGTH, 0);
                            break;
                        }
                        // A read longer than the buffer resizes all arrays and refills the pool
                        // with new buffers, and that read's data is discarded.
                        if (audioLength > packageSize) {
                            packageSize = audioLength;
                            audioPackage = new byte[packageSize];
                            audioEmpty = new byte[packageSize];
                            volumeArray = new short[packageSize / 2];
                            RecorderLogger.i(TAG, "缓存不符合要求，重新设置!");
                            mInputQueue.clear();
                            for (int i = 0; i < QUEUE_NUM; i++) {
                                byte[] buffer = new byte[packageSize];
                                mInputQueue.offer(buffer);
                            }
                            continue;
                        }
                        if (isEncoding) {
                            if (mOutputQueue != null
                                    && mOutputQueue.size() < QUEUE_FRAME
                                    && mEncodeExecutor != null
                                    && !mEncodeExecutor.isShutdown()) {
                                // The buffer is queued before the task is submitted. The
                                // single-thread executor runs tasks in order, so each task polls
                                // the buffer its read produced.
                                mOutputQueue.offer(mPackage);
                                mEncodeExecutor.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        // audioLength is the length from the read that queued this
                                        // buffer, and it is used for the muted buffer too. After
                                        // the callback the buffer goes back to the pool; it is not
                                        // returned if recording has already stopped.
                                        if (mOutputQueue != null && isRecording.get()) {
                                            final byte[] data = mOutputQueue
                                                    .poll();
                                            if (isEncoding) {
                                                if (isMute) {
                                                    doCallback(audioEmpty,
                                                            audioLength, 0);
                                                } else {
                                                    doCallback(data,
                                                            audioLength, 0);
                                                }
                                            }
                                            if (mInputQueue != null)
                                                mInputQueue.offer(data);
                                        }
                                    }
                                });
                            } else {
                                // 音频编码发生阻塞
                                RecorderLogger.e(TAG, "drop audio,because encode long time");
                                if (mInputQueue != null) {
                                    mInputQueue.offer(mPackage);
                                }
                            }
                        } else {
                            if (mInputQueue != null) {
                                mInputQueue.offer(mPackage);
                            }
                        }
                    }

                } catch (Exception e) {
                    RecorderLogger.e(TAG, "drop audio,Exception = " + e.getMessage());
                    doErrorCallBack(ERROR_AUDIO_INPUT_EXCEPTION, 0);
                    e.printStackTrace();
                }

                // The recorder is stopped, released and nulled on every exit, normal or
                // exceptional. This nulling is what unInit waits for.
                try {
                    if (mAudioRecord != null) {
                        mAudioRecord.stop();
                        mAudioRecord.release();
                        mAudioRecord = null;
                    }
                } catch (Exception e) {
                    mAudioRecord = null;
                }
                RecorderLogger.i(TAG, "drop audio,exit");
                // Both flags are cleared after the recorder is released, so start must be called
                // again after a new init before audio is delivered.
                isEncoding = false;
                isRecording.set(false);
            }
        };
        thread.setName("RecorderAudioInput");
        thread.start();
    }

    /**
     * 获取要录制的最小缓存器
     */
    private int getMinTargetBufferSize(int format, int sampleRate, int frameRate) {
        // Bytes per sample come only from the encoding, 1 for 8-bit and 2 for 16-bit, and unknown
        // formats count as 1. The channel count does not enter the product, and the integer
        // division drops any fraction of a sample, as with 22050 / 25 = 882.
        int unit = 1;
        switch (format) {
            case AudioFormat.ENCODING_PCM_8BIT:
                unit = 1;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                unit = 2;
                break;
            default:
                break;
        }
        return (sampleRate / frameRate) * unit;
    }

    private AudioCallBack mAudioCallBack = null;

    public void setAudioCallBack(AudioCallBack callBack) {
        mAudioCallBack = callBack;
    }
}
