package com.qihoo.livecloud.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.qihoo.livecloud.livekit.api.QHVCLiveKitAdvanced;
import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;
import com.qihoo.videocloud.QHVCPlayer;
import com.qihoo.videocloud.QHVCPlayerBuilder;
import com.qihoo.livecloud.upload.QHVCUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app writes to use the SDK: it initialises the SDK once, then uses its parts.
 */
public class ExampleActivity extends Activity {
    private final List<String> mReport = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QHVCSdkConfig config = new QHVCSdkConfig.Builder(this)
                .setAppId("demo_app")
                .setAppVersion("1.0.0")
                .setUserId("user_1")
                .setDebugUtils(new DebugUtils().setWriteLogs(true))
                .build();
        int ret = QHVCSdk.getInstance().init(config);
        report("SDK " + QHVCSdk.getInstance().getVersion() + " init: " + ret
                + ", app " + QHVCSdk.getInstance().getConfig().getAppId()
                + ", machine " + QHVCSdk.getInstance().getConfig().getMachineId()
                + ", network " + QHVCSdk.getInstance().getConfig().getNetworkType());
        QHVCLiveKitAdvanced liveKit = QHVCLiveKitAdvanced.getInstance(this);
        report("Live kit " + QHVCLiveKitAdvanced.getVersion() + ", hardware coding " + liveKit.isSupportHardwareCoding());
        report("Beauty " + liveKit.isSupportBeauty() + ", face stickers " + liveKit.isSupportFaceU());
        liveKit.release();

        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(this);
        report("player " + player.getClass().getSimpleName() + " " + QHVCPlayer.getVersion());
        report("upload: a 5 MB file goes in " + QHVCUpload.getParallel(5000000) + " parallel lanes (0: one form)");

        TextView view = new TextView(this);
        view.setText(getReport());
        setContentView(view);
    }

    private void report(String line) {
        mReport.add(line);
    }

    public String getReport() {
        StringBuilder sb = new StringBuilder();
        for (String line : mReport) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
