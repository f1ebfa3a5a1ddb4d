/*
 * Fetches the inner-ads package named by StrategyConfig into the app files directory. start queues
 * a download on the background pool, and the instance lock makes downloads run one after another,
 * each reading the settings that are current when it begins. A file already on disk whose md5
 * matches ends the run early; otherwise the new bytes are checked against the configured size and
 * md5 before they overwrite the file.
 */
package com.up.ads.innerads;

import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.tool.LogHelper;
import com.up.ads.tool.http.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Downloads the inner-ads package the config names and keeps it only when its size and md5 match.
 */
public class InnerAdsDownloader {
    static final String FILE_NAME = "inner_ads.pkg";
    private static final InnerAdsDownloader instance = new InnerAdsDownloader();

    public static InnerAdsDownloader getInstance() {
        return instance;
    }

    public static File getFile() {
        // Needs UPAdsSdk.init first, since the files directory comes from the context it saved.
        return new File(UPAdsSdk.getContext().getFilesDir(), FILE_NAME);
    }

    /** Downloads run one at a time, each with the settings of the config parsed last. */
    public void start() {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (InnerAdsDownloader.this) {
                    download();
                }
            }
        });
    }

    private void download() {
        try {
            StrategyConfig settings = StrategyConfig.getInstance();
            String md5 = settings.getInnerAdsMd5();
            File file = getFile();
            // With no md5 configured, equalsIgnoreCase(null) is false, so an existing file never
            // counts as current and a fresh download starts.
            if (file.exists() && md5Of(Files.readAllBytes(file.toPath())).equalsIgnoreCase(md5)) {
                return;
            }
            byte[] data = HttpUtils.download(settings.getInnerAdsUrl());
            // A size of 0 or less skips the length check, and an empty md5 skips the hash check.
            // Example: with size 2048 and 2000 bytes received, the file is not written.
            if (data == null || (settings.getInnerAdsSize() > 0 && data.length != settings.getInnerAdsSize())
                    || (!TextUtils.isEmpty(md5) && !md5Of(data).equalsIgnoreCase(md5))) {
                LogHelper.e("inner ads package not kept: size or md5 mismatch");
                return;
            }
            // The old file is replaced only after both checks pass, so a rejected download leaves
            // it in place.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (Throwable e) {
            // Network and file errors are logged and dropped; nothing retries.
            LogHelper.e("inner ads download failed", e);
        }
    }

    static String md5Of(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        // BigInteger with sign 1 reads the digest as unsigned, and %032x pads with leading zeros
        // to the full 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
