/*
 * Routes call audio among earpiece, loudspeaker, wired headset and Bluetooth headsets, and reports
 * each route change through ICallback. start() sets the audio mode, opens the Bluetooth headset
 * profile and listens for wired plug events; stop() undoes this and schedules a delayed return to
 * the earpiece. Bluetooth headsets go into parallel name and address lists, and a new headset or a
 * plug event pulls the route to itself. setAudio is the single point that tears down the old
 * route, applies the new one and notifies the callback. Bluetooth audio is reached by retrying SCO
 * on a CountDownTimer until the headset reports its audio link as up.
 */
package com.qihoo.livecloud.interact.sdk.oldjuphoon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.livecloud.interact.utils.InteractLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
class AndroidAudioManager {
    /**
     * Receives the new route as one of the AudioInfo type constants each time setAudio changes it,
     * or once from start().
     */
    interface ICallback {
        void onAudioRouteChange(int audioType);
    }

    /**
     * Describes one selectable route; name and address are set only for Bluetooth entries and are
     * null otherwise.
     */
    static class AudioInfo {
        // Audio route types
        static final int RECEIVER = 0;
        static final int SPEAKER = 1;
        static final int HEADSETPLUGIN = 2;
        static final int BLUETOOTH = 3;

        private int audioType;
        private String audioName;
        private String audioAddress;

        public AudioInfo(int audioType, String audioName, String audioAddress) {
            this.audioType = audioType;
            this.audioName = audioName;
            this.audioAddress = audioAddress;
        }

        public int getAudioType() {
            return audioType;
        }

        public String getAudioName() {
            return audioName;
        }

        public String getAudioAddress() {
            return audioAddress;
        }

        @Override
        public String toString() {
            return "AudioInfo{" +
                    "audioType=" + audioType +
                    ", audioName='" + audioName + '\'' +
                    ", audioAddress='" + audioAddress + '\'' +
                    '}';
        }
    }

    private static final String TAG = AndroidAudioManager.class.getSimpleName();
    /**
     * Taken in startBluetoothHeadset and used to open and close the headset profile proxy; it
     * stays null on devices without Bluetooth.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Profile proxy handed over asynchronously by onServiceConnected; SCO start and stop need it
     * to be non-null.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * Headset chosen by link() as the SCO target; null means no Bluetooth link is being made or
     * held.
     */
    private BluetoothDevice mConnectedHeadset = null;
    /**
     * Headsets known to be connected; link() can only target devices found in this list.
     */
    private List<BluetoothDevice> mBluetoothDevices = new ArrayList<>();
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Tracks whether the headset has reported its SCO audio as connected, set and cleared only by
     * ACTION_AUDIO_STATE_CHANGED events.
     */
    private boolean mIsOnHeadsetSco;
    /**
     * Names in the same order as mBluetoothAddressList, so index i of both lists describes one
     * headset; a non-empty address list is what makes Bluetooth count as available.
     */
    private List<String> mBluetoothNameList = new ArrayList<>();
    private List<String> mBluetoothAddressList = new ArrayList<>();
    private boolean isHeadsetPlugin;
    private int mAudioType;
    private Handler mHandler;
    private boolean mIsStart = false;
    private ICallback mCallback;
    /**
     * Mode applied while a session runs, replaced by the argument to start().
     */
    private int mAndroidAudioMode = AudioManager.MODE_IN_COMMUNICATION;
    /**
     * Non-null only while a delayed switch to the earpiece queued by stop() is pending.
     */
    private Runnable mTurnOffSpeakerRunnable;

    private BluetoothProfile.ServiceListener mHeadsetProfileListener;

    /**
     * Built in startBluetoothHeadset; each tick retries startSco until audio connects or the timer
     * runs out.
     */
    private CountDownTimer mCountDown;
    /**
     * True while mCountDown runs, which makes link() refuse to start a second attempt.
     */
    private boolean mIsCountDownOn;


    private BroadcastReceiver mHeadSetPluginReceiver;
    private BroadcastReceiver mHeadsetBroadcastReceiver = null;

    /**
     * Reapplies the session's audio mode whenever any kind of focus is gained, since another app
     * may have changed the mode while it held focus.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    guaranteeCommunicationMode();
                    break;
            }
        }
    };

    AndroidAudioManager(Context context, ICallback callback) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mHandler = new Handler();
        mCallback = callback;
    }

    /**
     * Idempotent: a second call before stop() does nothing and still returns true. The Bluetooth
     * profile connects asynchronously, so the Bluetooth lists may still be empty when the default
     * route is chosen here; headsets that arrive later take the route through onHeadsetConnected.
     */
    boolean start(boolean speakerOn, int androidAudioMode) {
        if (!mIsStart) {
            InteractLogger.i(TAG, "start");
            mIsStart = true;
            mAndroidAudioMode = androidAudioMode;
            // Checks if the device supports bluetooth or not.
            startBluetoothHeadset();
            // Listen to headset being plugged/unplugged.

            startHeadsetPluginReceiver();
            // Cancels the earpiece switch queued by a recent stop(), which would otherwise fire
            // during the new session.
            stopSpeakerOffTaskIfNeed();
            guaranteeCommunicationMode();
            mAudioType = getDefaultAudio(true);
            mAudioManager.setMicrophoneMute(false);

            // Bluetooth and wired headsets win over the speakerOn request; in those cases, and
            // when speakerOn is false, the callback is sent here because no setAudio call does it.
            if ((mAudioType != AudioInfo.BLUETOOTH) && (mAudioType != AudioInfo.HEADSETPLUGIN) && speakerOn) {
                setAudio(AudioInfo.SPEAKER);
            } else {
                mCallback.onAudioRouteChange(mAudioType);
            }
        }
        return true;
    }

    /**
     * Tears down in reverse order of start(); the earpiece switch runs 5 s later on the Handler,
     * after the lists have been cleared.
     */
    boolean stop() {
        if (mIsStart) {
            InteractLogger.i(TAG, "stop");
            mIsStart = false;
            startSpeakerOffTask();
            releaseTalkingMode();
            stopBluetoothHeadset();
            stopHeadsetPluginReceiver();
            mBluetoothAddressList.clear();
            mBluetoothNameList.clear();
        }
        return true;
    }

    /**
     * Turning on uses getDefaultAudio(false), so a connected Bluetooth headset or a plugged wired
     * headset takes the route instead of the loudspeaker, and only with neither does the
     * loudspeaker come on. Turning off acts only when the loudspeaker is the current route and
     * picks Bluetooth, then wired headset, then earpiece.
     */
    void setSpeakerphoneOn(boolean on) {
        if (on) {
            int defaultAudio = getDefaultAudio(false);
            switch (defaultAudio) {
                case AudioInfo.HEADSETPLUGIN:
                    break;
                case AudioInfo.BLUETOOTH:
                    setAudio(defaultAudio, mBluetoothAddressList.get(0), mBluetoothNameList.get(0));
                    return;
                case AudioInfo.RECEIVER:
                default:
                    setAudio(AudioInfo.SPEAKER);
                    return;
            }
            // Reached only from HEADSETPLUGIN.
            setAudio(AudioInfo.HEADSETPLUGIN, null, null);
        } else {
            if (mAudioType == AudioInfo.SPEAKER) {
                int defaultAudio = getDefaultAudio(false);
                // Bluetooth is only chosen when the address list is non-empty, so index 0 exists
                // here.
                setAudio(defaultAudio, defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothAddressList.get(0) : null, defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothNameList.get(0) : null);
            }
        }
    }

    /**
     * Reads the live system state rather than mAudioType; any exception reads as off.
     */
    boolean isSpeakerphoneOn() {
        try {
            return mAudioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            InteractLogger.i(TAG, "isSpeakerphoneOn fail, " + e.getMessage());
            return false;
        }
    }

    boolean isHeadsetPlugin() {
        return isHeadsetPlugin;
    }

    boolean isReceiverOn() {
        return mAudioType == AudioInfo.RECEIVER;
    }

    int getAudioType() {
        return mAudioType;
    }

    String getAudioDeviceName() {
        // Gives the first listed headset's name, which may not be the one linked when several are
        // connected.
        return (mAudioType != AudioInfo.BLUETOOTH || mBluetoothNameList.isEmpty()) ? null : mBluetoothNameList.get(0);
    }

    /**
     * Always lists the loudspeaker first, then either the wired headset or the earpiece (never
     * both), then one entry per Bluetooth headset in connection order.
     */
    List<AudioInfo> getOptionalAudioTypes() {
        List<AudioInfo> typeList = new ArrayList<>();
        typeList.add(new AudioInfo(AudioInfo.SPEAKER, null, null));
        if (isHeadsetPlugin()) {
            typeList.add(new AudioInfo(AudioInfo.HEADSETPLUGIN, null, null));
        } else {
            typeList.add(new AudioInfo(AudioInfo.RECEIVER, null, null));
        }
        if (bluetoothDeviceAvailable()) {
            for (int i = 0; i < mBluetoothAddressList.size(); i++) {
                typeList.add(new AudioInfo(AudioInfo.BLUETOOTH, mBluetoothNameList.get(i), mBluetoothAddressList.get(i)));
            }
        }
        return typeList;
    }

    /**
     * Bluetooth is available only for a non-empty address present in the list; any unknown type
     * gives false.
     */
    boolean isAudioTypeAvailable(int audioType, String address) {
        switch (audioType) {
            case AudioInfo.SPEAKER:
            case AudioInfo.RECEIVER:
                return true;
            case AudioInfo.HEADSETPLUGIN:
                return isHeadsetPlugin();
            case AudioInfo.BLUETOOTH:
                if (!TextUtils.isEmpty(address)) {
                    for (String address1 : mBluetoothAddressList) {
                        if (TextUtils.equals(address, address1)) {
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Reapplies mode, asks for audio focus and restarts Bluetooth SCO if the route is Bluetooth
     * but audio is not yet up.
     */
    public void guaranteeTalkingMode() {
        guaranteeCommunicationMode();
        requestAudioFocus();
        startScoIfNeed();
    }

    /**
     * Maps a 0–100 value onto the voice-call stream's range with integer division; for example,
     * with a system maximum of 7, volume 50 gives 7 * 50 / 100 = 3. Values above 100 are clamped
     * to 100, and the return is always 0.
     */
    int setSpeakerphoneVolume(int volume) {
        int maxSDKVolume = 100;
        if (volume > maxSDKVolume) {
            volume = maxSDKVolume;
        }
        int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int vol = maxSystemVolume * volume / maxSDKVolume;
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, AudioManager.FLAG_PLAY_SOUND);
        return 0;
    }

    /**
     * Uses the same scaling as setSpeakerphoneVolume, writing to the same voice-call stream.
     */
    int adjustPlaybackSignalVolume(int volume) {
        int maxSDKVolume = 100;
        if (volume > maxSDKVolume) {
            volume = maxSDKVolume;
        }
        int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int vol = maxSystemVolume * volume / maxSDKVolume;
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, AudioManager.FLAG_PLAY_SOUND);
        return 0;
    }

    private void startScoIfNeed() {
        // Falls back to the first known headset when none is targeted; unlink first clears the old
        // target so link() starts a fresh countdown.
        if (mAudioType == AudioInfo.BLUETOOTH && bluetoothDeviceAvailable() && !isOnHeadsetSco()) {
            String address = getCurrentDeviceAddress();
            if (TextUtils.isEmpty(address)) {
                address = mBluetoothAddressList.get(0);
            }
            unlink();
            link(address);
        }
    }

    private void releaseTalkingMode() {
        guaranteeNormalMode();
        abandonAudioFocus();
    }

    /**
     * Compares before setting so the mode is only written when it differs; any exception from the
     * AudioManager is swallowed.
     */
    public void guaranteeCommunicationMode() {
        try {
            if (mAndroidAudioMode != mAudioManager.getMode()) {
                mAudioManager.setMode(mAndroidAudioMode);
            }
        } catch (Exception ignored) {
        }
    }

    void guaranteeNormalMode() {
        try {
            if (AudioManager.MODE_NORMAL != mAudioManager.getMode()) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            InteractLogger.i(TAG, ", " + e.getMessage());
        }
    }

    private void requestAudioFocus() {
        // Asks for long-term focus on the voice-call stream, so the listener above reapplies the
        // mode when focus comes back after a loss.
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }

    private void startHeadsetPluginReceiver() {
        if (mHeadSetPluginReceiver == null) {
            // Takes the current wired state before registering, and routes to the wired headset at
            // once unless Bluetooth is already known.
            isHeadsetPlugin = mAudioManager.isWiredHeadsetOn();
            if (isHeadsetPlugin && getDefaultAudio(true) != AudioInfo.BLUETOOTH) {
                setAudio(AudioInfo.HEADSETPLUGIN);
            }
            IntentFilter intentFilter = new IntentFilter(
                    Intent.ACTION_HEADSET_PLUG);
            // The plug broadcast is sticky, so registration delivers the current state at once;
            // headsetPluginChanged drops it when it matches the value just read.
            mHeadSetPluginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A "state" extra of 1 means plugged; a missing extra reads as unplugged.
                    int state = intent.getIntExtra("state", 0);
                    headsetPluginChanged(state == 1);
                }
            };
            mContext.registerReceiver(mHeadSetPluginReceiver, intentFilter);
        }
    }

    private void stopHeadsetPluginReceiver() {
        if (mHeadSetPluginReceiver != null) {
            mContext.unregisterReceiver(mHeadSetPluginReceiver);
            mHeadSetPluginReceiver = null;
            // Reset so isHeadsetPlugin() reads false once plug events are no longer received.
            isHeadsetPlugin = false;
        }
    }

    /**
     * A plug always takes the route; an unplug only moves it when the wired headset held it,
     * falling back to Bluetooth, a loudspeaker that is still on, or the earpiece.
     */
    private void headsetPluginChanged(boolean plugin) {
        InteractLogger.i(TAG, "headsetPluginChanged, isHeadsetPlugin = " + isHeadsetPlugin + ", plugin = " + plugin);
        if (isHeadsetPlugin == plugin) {
            return;
        }
        isHeadsetPlugin = plugin;
        if (isHeadsetPlugin) {
            setAudio(AudioInfo.HEADSETPLUGIN);
        } else {
            if (mAudioType == AudioInfo.HEADSETPLUGIN) {
                int defaultAudio = getDefaultAudio(true);
                setAudio(defaultAudio, defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothAddressList.get(0) : null, defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothNameList.get(0) : null);
            }
        }
    }

    /**
     * name is used only in the log. A change happens when the type differs (a switch to Bluetooth
     * also needs a non-empty address) or when the type is Bluetooth and the address differs from
     * the linked headset. For example, SPEAKER to BLUETOOTH with a null address is ignored and
     * sends no callback.
     */
    public void setAudio(int audio, String address, String name) {
        InteractLogger.i(TAG, "old audio: " + mAudioType
                + ", new audio: " + audio + ", name: " + name + ", new address: " + address + ", old address: " + getCurrentDeviceAddress());
        boolean needChange = false;
        if (mAudioType != audio) {
            needChange = (audio != AudioInfo.BLUETOOTH) || !TextUtils.isEmpty(address);
        } else {
            needChange = audio == AudioInfo.BLUETOOTH && (!TextUtils.isEmpty(address)) && (!TextUtils.equals(address, getCurrentDeviceAddress()));
        }
        if (!needChange) {
            return;
        }
        // mAudioType is updated before teardown so calls made while switching already see the new
        // route.
        int oldType = mAudioType;
        mAudioType = audio;
        // Undoes the old route: the loudspeaker is turned off and a Bluetooth link is dropped; the
        // earpiece and wired headset need no teardown.
        switch (oldType) {
            case AudioInfo.SPEAKER:
                onSetSpeaker(false);
                break;
            case AudioInfo.BLUETOOTH:
                if (bluetoothDeviceAvailable()) {
                    unlink();
                }
                break;
            case AudioInfo.RECEIVER:
            case AudioInfo.HEADSETPLUGIN:
                break;
            default:
                InteractLogger.i(TAG, "setAudio, unknown audio type, oldType = " + oldType);
                break;
        }

        // Applies the new route. Bluetooth turns the loudspeaker off and starts the SCO countdown
        // for the given address, while the earpiece and wired headset rely on the loudspeaker
        // being off.
        switch (mAudioType) {
            case AudioInfo.SPEAKER:
                onSetSpeaker(true);
                break;
            case AudioInfo.BLUETOOTH:
                if (bluetoothDeviceAvailable()) {
                    onSetSpeaker(false);
                    link(address);
                }
                break;
            case AudioInfo.RECEIVER:
            case AudioInfo.HEADSETPLUGIN:
                break;
            default:
                InteractLogger.i(TAG, "setAudio, unknown audio type, audioType = " + mAudioType);
                break;
        }
        // Sent for every route that passed the change check, even when a Bluetooth link could not
        // be started.
        mCallback.onAudioRouteChange(mAudioType);
    }

    void setAudio(int audio) {
        setAudio(audio, null, null);
    }

    private void onSetSpeaker(boolean on) {
        InteractLogger.i(TAG, "onSetSpeaker: " + on);
        // Writes to AudioManager only when the state really changes.
        if (mAudioManager.isSpeakerphoneOn() != on) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Priority is Bluetooth, then wired headset, then loudspeaker (only if includeSpeaker and it
     * is already on), then earpiece.
     */
    private int getDefaultAudio(boolean includeSpeaker) {
        if (bluetoothDeviceAvailable()) {
            return AudioInfo.BLUETOOTH;
        } else if (isHeadsetPlugin()) {
            return AudioInfo.HEADSETPLUGIN;
        } else if (includeSpeaker && isSpeakerphoneOn()) {
            return AudioInfo.SPEAKER;
        }
        return AudioInfo.RECEIVER;
    }

    /**
     * Based on the address list, which onHeadsetConnected and onHeadsetDisconnected keep up to
     * date.
     */
    private boolean bluetoothDeviceAvailable() {
        return !mBluetoothAddressList.isEmpty();
    }

    /**
     * Only one switch is queued at a time; the runnable clears its own field after it runs so a
     * later stop() can queue another.
     */
    private void startSpeakerOffTask() {
        if (mTurnOffSpeakerRunnable == null) {
            mTurnOffSpeakerRunnable = new Runnable() {
                @Override
                public void run() {
                    setAudio(AudioInfo.RECEIVER);
                    mTurnOffSpeakerRunnable = null;
                }
            };
            mHandler.postDelayed(mTurnOffSpeakerRunnable, 5000);
        }
    }

    private void stopSpeakerOffTaskIfNeed() {
        if (mTurnOffSpeakerRunnable != null) {
            mHandler.removeCallbacks(mTurnOffSpeakerRunnable);
            mTurnOffSpeakerRunnable = null;
        }
    }

    //蓝牙功能方法

    private void startBluetoothHeadset() {
        // Only prepares the listener and SCO timer here; devices arrive later through
        // onServiceConnected once the profile proxy connects.
        InteractLogger.i(TAG, "startBluetoothHeadset");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                InteractLogger.i(TAG, "HeadsetProfileListener, onServiceConnected");
                // A replaced proxy is only logged; the new one is adopted below.
                if (mBluetoothHeadset != null && mBluetoothHeadset != proxy) {
                    InteractLogger.i(TAG, "BluetoothHeadset changed");
                }
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> connectedDevicesList = mBluetoothHeadset.getConnectedDevices();
                // Adds headsets already connected before the proxy was ready; each one found
                // routes audio to itself through onHeadsetConnected.
                for (BluetoothDevice device : connectedDevicesList) {
                    if (!mBluetoothDevices.contains(device)) {
                        mBluetoothDevices.add(device);
                        onHeadsetConnected(device.getAddress(), device.getName());
                    }
                }
                registerHeadsetBroadcastReceiver();
            }

            @Override
            public void onServiceDisconnected(int profile) {
                InteractLogger.i(TAG, "HeadsetProfileListener, onServiceDisconnected");
                // When the profile goes away, every known headset is dropped and the route falls
                // back.
                removeAllHeadsets();
                unregisterHeadsetBroadcastReceiver();
            }
        };

        int countDownInterval;
        // Retries SCO every 10 s on Android P and later, or every 4 s before that, over a total of
        // ten intervals (100 s or 40 s).
        if (AndroidSdkUtils.hasP()) {
            countDownInterval = 10000;
        } else {
            countDownInterval = 4000;
        }

        mCountDown = new CountDownTimer(countDownInterval * 10, countDownInterval) {

            @Override
            public void onTick(long millisUntilFinished) {
                startSco();
            }

            @Override
            public void onFinish() {
                InteractLogger.i(TAG, "onFinish fail to start sco");
                mIsCountDownOn = false;
            }
        };

        registerBluetoothHeadset();
    }

    private void stopBluetoothHeadset() {
        InteractLogger.i(TAG, "stopBluetoothHeadset");
        removeAllHeadsets();
        unregisterHeadsetBroadcastReceiver();
        unregisterBluetoothHeadset();
    }

    /**
     * Returns true at once when the address is already targeted; otherwise drops the old target
     * and starts the countdown for a known device. It fails when a countdown is still running or
     * the address matches no known device.
     */
    private boolean link(String address) {
        if (mConnectedHeadset != null) {
            if (mConnectedHeadset.getAddress().equals(address)) {
                InteractLogger.i(TAG, "link(" + address + ") succeed, same with the current connected headset.");
                return true;
            } else {
                unlink();
            }
        }
        if (!mIsCountDownOn) {
            for (BluetoothDevice device : mBluetoothDevices) {
                if (TextUtils.equals(device.getAddress(), address)) {
                    mConnectedHeadset = device;
                    mIsCountDownOn = true;
                    mCountDown.start();
                    InteractLogger.i(TAG, "Link(" + address + ") ok, start to count down.");
                    return true;
                }
            }
        }

        InteractLogger.i(TAG, "Link(" + address + ") failed, mIsCountDownOn is " + mIsCountDownOn);
        return false;
    }

    private boolean unlink() {
        // Stops retrying before tearing down SCO so a pending tick cannot restart it.
        if (mConnectedHeadset != null) {
            stopConnectToSco();
            if (mIsOnHeadsetSco) {
                stopSco();
            }
            mConnectedHeadset = null;
            return true;
        }
        return false;
    }

    private String getCurrentDeviceAddress() {
        return mConnectedHeadset != null ? mConnectedHeadset.getAddress() : null;
    }

    boolean isHeadsetConnected() {
        return !mBluetoothDevices.isEmpty();
    }

    private boolean isOnHeadsetSco() {
        return mIsOnHeadsetSco;
    }

    private boolean registerBluetoothHeadset() {
        InteractLogger.i(TAG, "registerBluetoothHeadset");
        // Opens the profile only when an adapter exists and SCO may be used outside a real call; a
        // SecurityException is turned into false.
        if (mBluetoothAdapter != null) {
            if (mAudioManager.isBluetoothScoAvailableOffCall()) {
                try {
                    return mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
                } catch (SecurityException e) {
                    return false;
                }
            } else {
                InteractLogger.i(TAG, "bluetooth SCO cannot be used for audio when not in call");
            }
        } else {
            InteractLogger.i(TAG, "BluetoothAdapter is null");
        }
        return false;
    }

    private void unregisterBluetoothHeadset() {
        // Stops SCO before closing the proxy, because the reflection calls in stopSco need the
        // proxy.
        if (mBluetoothHeadset != null) {
            stopSco();
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    private void removeAllHeadsets() {
        // Each removal goes through onHeadsetDisconnected so the address lists shrink and the
        // route falls back before the device list is cleared.
        for (BluetoothDevice bleDevice : mBluetoothDevices) {
            onHeadsetDisconnected(bleDevice.getAddress());
        }
        mBluetoothDevices.clear();
        unlink();
    }

    private void stopConnectToSco() {
        if (mIsCountDownOn) {
            mIsCountDownOn = false;
            mCountDown.cancel();
        }
    }

    private void startSco() {
        // Needs both the proxy and a target device, since the virtual voice call below is made on
        // that device.
        if (mBluetoothHeadset != null && mConnectedHeadset != null) {
            // An SCO link that is already on is stopped first so the start below begins from a
            // clean state.
            if (mAudioManager.isBluetoothScoOn()) {
                InteractLogger.i(TAG, "startSco, SCO is on");
                stopSco();
            }
            mAudioManager.setBluetoothScoOn(true);
            // Only on Android 5.0 (Lollipop but not Lollipop MR1) is a NullPointerException from
            // startBluetoothSco caught and logged.
            if(AndroidSdkUtils.hasLollipop()&&!AndroidSdkUtils.hasLollipopMr1()) {
                try {
                    // 兼容5.0 5.0.1部分手机
                    mAudioManager.startBluetoothSco();
                } catch (NullPointerException npe) {
                    InteractLogger.i(TAG, "throw NPE on Lollipop when startBluetoothSco");
                }
            } else {
                mAudioManager.startBluetoothSco();
            }

            // On Android 4.3 and later also calls startScoUsingVirtualVoiceCall by reflection,
            // since it is not a public method; any failure is only logged.
            if (AndroidSdkUtils.hasJellyBeanMr2()) {
                try {
                    Class<?> cls = mBluetoothHeadset.getClass();
                    Method method = cls.getDeclaredMethod("startScoUsingVirtualVoiceCall", BluetoothDevice.class);
                    method.invoke(mBluetoothHeadset, mConnectedHeadset);
                } catch (Exception e) {
                    InteractLogger.i(TAG, "startScoUsingVirtualVoiceCall failed, " + e.getMessage());
                }
            }
        } else {
            InteractLogger.i(TAG, "startSco fail, profile valid:" + (mBluetoothHeadset != null) + ", device valid:" + (mConnectedHeadset != null));
        }
    }

    private void stopSco() {
        // Does nothing when SCO is already off, which also skips the reflection step.
        if (!mAudioManager.isBluetoothScoOn()) {
            InteractLogger.i(TAG, "stopSco failed, SCO is off");
            return;
        }
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);

        if (AndroidSdkUtils.hasJellyBeanMr2() && mBluetoothHeadset != null && mConnectedHeadset != null) {
            try {
                Class<?> cls = mBluetoothHeadset.getClass();
                Method method = cls.getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                method.invoke(mBluetoothHeadset, mConnectedHeadset);
            } catch (Exception e) {
                InteractLogger.i(TAG, "stopScoUsingVirtualVoiceCall failed, " + e.getMessage());
                // When the reflection call fails, stopping voice recognition on the target device
                // is tried instead.
                if (!mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset)) {
                    InteractLogger.i(TAG, "stopVoiceRecognition failed");
                }
            }
        } else {
            InteractLogger.i(TAG, "stopSco, profile valid:" + (mBluetoothHeadset != null) +", device valid:" + (mConnectedHeadset != null));
        }
    }

    private void registerHeadsetBroadcastReceiver() {
        if (mHeadsetBroadcastReceiver != null) {
            return;
        }
        mHeadsetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A connection event adds or drops a headset; a drop first unlinks it when it is
                // the SCO target so SCO stops before the lists change.
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                        .equals(action)) {
                    int state = intent.getIntExtra(
                            BluetoothHeadset.EXTRA_STATE,
                            BluetoothHeadset.STATE_DISCONNECTED);
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        InteractLogger.i(TAG, "BluetoothHeadset.STATE_CONNECTED");
                        if (!mBluetoothDevices.contains(device)) {
                            mBluetoothDevices.add(device);
                            onHeadsetConnected(device.getAddress(), device.getName());
                        }
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        InteractLogger.i(TAG, "BluetoothHeadset.STATE_DISCONNECTED");
                        if (device.equals(mConnectedHeadset)) {
                            unlink();
                        }
                        if (mBluetoothDevices.contains(device)) {
                            mBluetoothDevices.remove(device);
                            onHeadsetDisconnected(device.getAddress());
                        }
                    }
                } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    // Audio up ends the SCO retry countdown; the SCO flag changes only on a real
                    // transition, so repeated events are ignored.
                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        InteractLogger.i(TAG, "BluetoothHeadset.STATE_AUDIO_CONNECTED");
                        stopConnectToSco();
                        if (!mIsOnHeadsetSco) {
                            mIsOnHeadsetSco = true;
                            onScoAudioConnected();
                        }
                    } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        InteractLogger.i(TAG, "BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
                        if (mIsOnHeadsetSco) {
                            mIsOnHeadsetSco = false;
                            onScoAudioDisconnected();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        mContext.registerReceiver(mHeadsetBroadcastReceiver, filter);
        enableBluetoothCheck(true);
    }

    private void unregisterHeadsetBroadcastReceiver() {
        if (mHeadsetBroadcastReceiver != null) {
            mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            mHeadsetBroadcastReceiver = null;
            // Cleared here because no more audio-state events can arrive to clear it.
            mIsOnHeadsetSco = false;
            enableBluetoothCheck(false);
        }
    }

    /**
     * Polls the proxy for headsets missed by broadcasts and reschedules itself every 5 s while the
     * proxy is set.
     */
    private Runnable mCheckBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothHeadset != null) {
                InteractLogger.i(TAG, "mCheckBluetoothRunnable");
                List<BluetoothDevice> connectedDevicesList = mBluetoothHeadset.getConnectedDevices();
                for (BluetoothDevice device : connectedDevicesList) {
                    if (!mBluetoothDevices.contains(device)) {
                        mBluetoothDevices.add(device);
                        onHeadsetConnected(device.getAddress(), device.getName());
                    }
                }
                mHandler.postDelayed(mCheckBluetoothRunnable, 5000);
            }
        }
    };

    private void enableBluetoothCheck(boolean enable) {
    }

    private void onScoAudioDisconnected() {
        InteractLogger.i(TAG, "onScoAudioDisconnected");
    }

    private void onScoAudioConnected() {
        InteractLogger.i(TAG, "onScoAudioConnected");
    }

    /**
     * Drops the matching name and address by index; an unknown address does nothing. If Bluetooth
     * held the route, the route moves to the new default, which is the first remaining headset
     * when others are still connected.
     */
    private void onHeadsetDisconnected(String address) {
        InteractLogger.i(TAG, "onHeadsetDisconnected:" + address);
        int index = mBluetoothAddressList.indexOf(address);
        if (index == -1) {
            return;
        }
        mBluetoothAddressList.remove(index);
        mBluetoothNameList.remove(index);

        if (mAudioType == AudioInfo.BLUETOOTH) {
            int defaultAudio = getDefaultAudio(true);
            setAudio(defaultAudio, defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothAddressList.get(0) : null,
                    defaultAudio == AudioInfo.BLUETOOTH ? mBluetoothNameList.get(0) : null);
        }
    }

    /**
     * Appends to both lists at the same index, then routes to the new headset, so the last
     * connected headset takes the route.
     */
    private void onHeadsetConnected(String address, String name) {
        mBluetoothAddressList.add(address);
        mBluetoothNameList.add(name);
        InteractLogger.i(TAG, "onHeadsetConnected:" + name + ", " + address);
        setAudio(AudioInfo.BLUETOOTH, address, name);
    }
}
