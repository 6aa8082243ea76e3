/*
 * Ranks the candidate upload domains by running a speed-test upload against each one and
 * collecting them into an ordered list as results come in. A process-wide singleton loads
 * candidate names from SDKUploadControl. startNetSpeed resets the lists and queues one task on a
 * single-thread executor, which starts a LiveCloudNetworkSpeedTest per domain. putNormalDomain and
 * putBadDomain take the results, and each one bumps a counter. Once every domain has reported, the
 * good domains in arrival order are followed by the bad ones and copied back into domainArray,
 * which getSortDomainList returns. setContext registers a connectivity receiver so that a
 * reconnect over WiFi or mobile starts a fresh run.
 */
package com.qihoo.livecloud.upload.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.SDKUploadControl;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.formupload.LiveCloudNetworkSpeedTest;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkSpeedTest {
    private String[] domainArray = null;
    /**
     * Counts how many domains have reported in this run; haveFinish compares it against
     * domainArray.length.
     */
    private AtomicInteger speedIndex = new AtomicInteger();

    private LinkedList<String> domainSortedList = new LinkedList<String>();
    private LinkedList<String> domainBadList = new LinkedList<String>();
    /**
     * 0 after a reset, 1 while a run is in progress, 2 once the lists have been merged into
     * domainArray.
     */
    private AtomicInteger netSpeedTestState = new AtomicInteger(0);
    private static volatile NetworkSpeedTest mInstance = null;
    private SDKUploadControl mUploadControl;
    private IntentFilter mIntentFilter = null;
    private Context mContext;
    public LiveCloudUploadConfig mConfig;
    /**
     * Single-thread executor, so speed-test tasks queue one after another instead of overlapping.
     */
    private ExecutorService mExecutor = null;
    /**
     * Set only by firstSpeedTest, after its first call.
     */
    public boolean hasTest = false;

    private NetworkSpeedTest() {
        mUploadControl = new SDKUploadControl();
        Stats.getUploadControlInfo(mUploadControl);
        domainArray = mUploadControl.getCandidateNames();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static NetworkSpeedTest getInstance() {
        // Double-Checked Locking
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
     * A null context is ignored, and the receiver is registered at most once because
     * regitsterNetworkConnectChanged checks mIntentFilter.
     */
    public void setContext(Context mContext) {
        if (mContext != null) {
            this.mContext = mContext;
            regitsterNetworkConnectChanged(mContext);
        }
    }

    /**
     * Synchronized with the put methods, so a reset cannot interleave with a result being
     * recorded.
     */
    private synchronized void initdomainList(String[] d) {
        domainArray = d;
        speedIndex.set(0);
        domainSortedList.clear();
        domainBadList.clear();
        netSpeedTestState.set(0);

    }

    public void startNetSpeed(LiveCloudUploadConfig config) {
        this.mConfig = config;

        // A run already in progress is not restarted; the new config is still stored above.
        if (netSpeedTestState.get() == 1) {
            return;
        }

        // Without a context the availability check is skipped and the test proceeds.
        if (mContext != null && !NetUtil.isAvailable(mContext)) {
            return;
        }

        // Fewer than two domains leaves nothing to rank; a null domainArray passes this check.
        if (domainArray != null && domainArray.length < 2) {
            return;
        }

        // Candidate names are reloaded from mUploadControl on every run.
        initdomainList(mUploadControl.getCandidateNames());

        // The state is set before queuing, so a second call arriving meanwhile returns at the
        // check above.
        netSpeedTestState.set(1);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String domain : domainArray) {
                    LiveCloudHttpParam mLiveCloudHttpParam = new LiveCloudHttpParam();
                    // The timeout is getMaxTime() scaled by 1000, e.g. 10 becomes 10000.
                    mLiveCloudHttpParam.setTimeout(mUploadControl.getMaxTime() * 1000);
                    String url = "http://" + domain + "/Object.testUpload";
                    LiveCloudNetworkSpeedTest formUploadHttp = new LiveCloudNetworkSpeedTest(url, domain, mLiveCloudHttpParam);
                    formUploadHttp.startSpeedTestFormUpload(mConfig);
                }
            }
        });
    }

    /**
     * 如果是正常域名,按测速时间排好序的
     */
    public synchronized void putNormalDomain(String domain) {
        // Arrival order is the ranking, so a domain that reports earlier sorts ahead of later
        // ones.
        domainSortedList.offer(domain);
        for (String domain1 : domainSortedList) {
            UploadLogger.i("Upload", "---domain" + domain1 + "----");
        }
        haveFinish();
    }

    /**
     * 如果是被标记好的不可用的域名，放在排序列表的最底部
     */
    public synchronized void putBadDomain(String domain) {
        domainBadList.offer(domain);
        haveFinish();
    }

    public int getSpeedTestState() {
        return netSpeedTestState.get();
    }

    /**
     * Runs under the caller's lock; with three domains, the third report makes speedIndex equal 3
     * and triggers the merge.
     */
    private void haveFinish() {
        speedIndex.getAndIncrement();
        if (speedIndex.get() == domainArray.length) {
            //合并域名列表
            totalList();
        }
    }

    /**
     * E.g. sorted [a, c] plus bad [b] gives [a, c, b], written into the existing domainArray
     * because the sizes match.
     */
    private void totalList() {
        domainSortedList.addAll(domainBadList);
        netSpeedTestState.set(2);
        domainSortedList.toArray(domainArray);

        UploadLogger.i("Upload", "----" + Arrays.toString(domainArray) + "----");
    }

    /**
     * 返回排序的list列表
     */
    public String[] getSortDomainList() {


        // Before a run finishes, this is the unsorted candidate array.
        return domainArray;
    }


    /**
     * Only the first call starts a test; later calls return at once.
     */
    public synchronized void firstSpeedTest(LiveCloudUploadConfig config) {
        if (hasTest) {
            return;
        }

        startNetSpeed(config);
        hasTest = true;
    }


    private void regitsterNetworkConnectChanged(Context mContext) {
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mContext.registerReceiver(new NetworkConnectChangedReceiver(), mIntentFilter);
        }
    }

    /**
     * 监听网络变化时间
     */
    class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo netWorkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (netWorkInfo != null && NetworkInfo.State.CONNECTED ==
                        netWorkInfo.getState() && netWorkInfo.isAvailable()) {

                    if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI || netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // WiFi or mobile network connected: run the speed test again
                        getInstance().startNetSpeed(mConfig);

                    }
                }
            }
        }
    }
}
