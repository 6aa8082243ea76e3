/*
 * Singleton that probes the candidate upload domains and ranks them. A single-thread executor
 * starts one test upload per domain, and each test reports back through putNormalDomain or
 * putBadDomain. Once every domain has reported, the good domains (in reporting order) followed by
 * the bad ones are written over domainArray, which getSortDomainList returns. netSpeedTestState is
 * 0 after a reset, 1 while a run is in progress and 2 once ranking is done. After setContext
 * registers a connectivity receiver, a run is also started whenever Wi-Fi or mobile data connects.
 */
package com.qihoo.livecloud.upload.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.formupload.LiveCloudNetworkSpeedTest;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkSpeedTest {

    public LiveCloudUploadConfig mConfig;
    private ExecutorService mExecutor = null;
    private Context mContext;
    private IntentFilter mIntentFilter = null;
    private String[] domainArray = null;
    private static volatile NetworkSpeedTest mInstance = null;
    private SDKUploadControl mUploadControl;

    /**
     * Parses the cloud control config once; the enable flag, timeout and candidate names used by
     * later runs all come from this mUploadControl.
     */
    private NetworkSpeedTest() {
        mUploadControl = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        domainArray = mUploadControl.getCandidateNames();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static NetworkSpeedTest getInstance() {
        if (mInstance == null) {
            synchronized (NetworkSpeedTest.class) {
                if (mInstance == null) {
                    mInstance = new NetworkSpeedTest();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null context is ignored; the receiver is registered at most once because
     * regitsterNetworkConnectChanged checks mIntentFilter.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.mContext = context;
            regitsterNetworkConnectChanged(mContext);
        }
    }

    /**
     * speedIndex counts how many domains have reported in the current run.
     */
    private AtomicInteger speedIndex = new AtomicInteger();
    private LinkedList<String> domainSortedList = new LinkedList<String>();
    private LinkedList<String> domainBadList = new LinkedList<String>();
    private AtomicInteger netSpeedTestState = new AtomicInteger(0);

    /**
     * Resets all per-run state; it is synchronized with the put methods so a reset cannot
     * interleave with a report.
     */
    private synchronized void initdomainList(String[] domainArray) {
        this.domainArray = domainArray;
        speedIndex.set(0);
        domainSortedList.clear();
        domainBadList.clear();
        netSpeedTestState.set(0);
    }

    //开启速度探测
    public void startNetSpeed(LiveCloudUploadConfig config) {
        if (!mUploadControl.getEnableSpeedTest()) {
            return;
        }
        mConfig = config;
        // A run already in progress is not restarted.
        if (netSpeedTestState.get() == 1) {
            return;
        }
        // Without a context, connectivity is not checked and the run goes ahead.
        if (mContext != null && !NetUtil.isAvailable(mContext)) {//没网不测
            return;
        }
        // With fewer than two candidates there is nothing to rank; a null array is not stopped
        // here.
        if (domainArray != null && domainArray.length < 2) {
            return;
        }
        initdomainList(mUploadControl.getCandidateNames());
        // Set before scheduling so calls that arrive while the probes run return at the state
        // check.
        netSpeedTestState.set(1);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String domain : domainArray) {
                    LiveCloudHttpParam param = new LiveCloudHttpParam();
                    // getMaxTime is in seconds and the timeout in milliseconds, so a value of 5
                    // gives 5000.
                    param.setTimeout(mUploadControl.getMaxTime() * 1000);
                    String url = "http://" + domain + "/Object.testUpload";

                    LiveCloudNetworkSpeedTest formUploadHttp = new LiveCloudNetworkSpeedTest(url, domain, param);
                    formUploadHttp.startSpeedTestFormUpload(mConfig);
                }
            }
        });
    }

    /**
     * The order of these calls becomes the ranking, so the first domain to report success is
     * placed first.
     */
    public synchronized void putNormalDomain(String host) {
        domainSortedList.offer(host);
        for (String domain : domainSortedList) {
            UploadLogger.i(UploadLogger.TAG, "---domain" + domain + "----");
        }
        haveFinish();
    }

    public synchronized void putBadDomain(String host) {
        domainBadList.offer(host);
        haveFinish();
    }

    public int getSpeedTestState() {
        return netSpeedTestState.get();
    }

    /**
     * The run completes when the count reaches the number of domains; with three domains reporting
     * good, bad, good, the third report triggers totalList.
     */
    private void haveFinish() {
        speedIndex.getAndIncrement();
        if (speedIndex.get() == domainArray.length) {
            totalList();
        }
    }

    private void totalList() {
        domainSortedList.addAll(domainBadList);
        netSpeedTestState.set(2);
        // The list holds exactly domainArray.length entries, so toArray fills the existing array
        // in place, and any array reference already obtained from getSortDomainList sees the new
        // order.
        domainSortedList.toArray(domainArray);
        UploadLogger.i(UploadLogger.TAG, "----" + Arrays.toString(domainArray) + "----");

    }

    public String[] getSortDomainList() {
        return domainArray;
    }

    /**
     * Becomes true after the first firstSpeedTest call, even if that call's run returned early.
     */
    public boolean hasTest = false;

    public synchronized void firstSpeedTest(LiveCloudUploadConfig config) {
        if (!hasTest) {
            startNetSpeed(config);
            hasTest = true;
        }
    }

    private void regitsterNetworkConnectChanged(Context context) {
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(new NetworkConnectChangedReceiver(), mIntentFilter);
        }
    }


    class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                try {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (info != null && NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI
                                || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // Reuses the config from the last startNetSpeed call; any exception
                            // thrown here is swallowed.
                            getInstance().startNetSpeed(mConfig);
                        }
                    }
                } catch (Throwable e) {

                }
            }
        }
    }

}
