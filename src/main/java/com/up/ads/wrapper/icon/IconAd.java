/*
 * Shows a downloaded picture as a clickable ad. loadIconAd takes the config's first icon entry and
 * downloads and decodes its picture in a task handed to MainThreadScheduler. It keeps the entry
 * and bitmap only when decoding succeeds. showIconAd then puts that bitmap into a fresh ImageView
 * and reports the entry's show URL. A click reports the click URL and opens the apk link or the
 * market page. showIconAd needs an earlier successful load, since the shown entry and bitmap come
 * from that load's result.
 */
package com.up.ads.wrapper.icon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.remoteconfig.RemoteConfig;
import com.up.ads.tool.LogHelper;
import com.up.ads.tool.http.HttpUtils;

import java.util.ArrayList;

/**
 * An icon ad from the config's icon list (its first entry): the picture at the entry's link,
 * shown filling a container; a click opens the promoted app (its apk link, else its market page).
 */
public class IconAd {
    private static final String MARKET_URL = "market://details?id=";

    private final Context mContext;
    private UPIconAdListener mListener;
    /**
     * Written by the load task and read by showIconAd, possibly on different threads; volatile
     * makes the writes visible. Both are set only after a successful fetch.
     */
    private volatile IconAdInfo mInfo;
    private volatile Bitmap mBitmap;
    /**
     * The last view showIconAd created; removeIconAd removes only this one.
     */
    private ImageView mIconView;

    public IconAd(Context context) {
        mContext = context;
    }

    public void setUpIconAdListener(UPIconAdListener listener) {
        this.mListener = listener;
    }

    /**
     * Fetches the entry's picture in the background, then onLoadSuccessed; onLoadFailed when there
     * is no entry or the picture cannot be fetched.
     */
    public void loadIconAd() {
        ArrayList<IconAdInfo> icons = StrategyConfig.getInstance().getIconAds();
        if (icons == null || icons.isEmpty()) {
            LogHelper.e("no icon ad in the config");
            if (mListener != null) {
                mListener.onLoadFailed();
            }
            return;
        }
        // Only the first entry is ever used. It is final so the task can capture it.
        final IconAdInfo info = icons.get(0);
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetchPicture(info.link);
                // A failed fetch leaves mInfo and mBitmap as they were, so an icon loaded earlier
                // can still be shown.
                if (bitmap != null) {
                    mInfo = info;
                    mBitmap = bitmap;
                }
                if (mListener != null) {
                    if (bitmap != null) {
                        mListener.onLoadSuccessed();
                    } else {
                        mListener.onLoadFailed();
                    }
                }
            }
        });
    }

    private static Bitmap fetchPicture(String link) {
        // A null or empty link skips the download and counts as a failed fetch.
        byte[] data = TextUtils.isEmpty(link) ? null : HttpUtils.download(link);
        if (data == null) {
            LogHelper.e("icon picture not fetched: " + link);
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode, and loadIconAd treats that as a
        // failure too.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * On the UI thread: the icon, rotated by rotation degrees, fills the emptied container; its
     * show URL is reported and onDisplayed follows.
     */
    public void showIconAd(FrameLayout container, float rotation) {
        // Captured now, so a click reports and opens this entry even if a later load replaces
        // mInfo. info.showUrl is read below, so a successful load must come first.
        final IconAdInfo info = mInfo;
        mIconView = new ImageView(mContext);
        mIconView.setImageBitmap(mBitmap);
        // FIT_XY stretches the bitmap to the container's size without keeping its aspect ratio.
        mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconView.setRotation(rotation);
        mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIconClicked(info);
            }
        });
        // The container is emptied first so it holds only this icon, including on a repeated show.
        container.removeAllViews();
        container.addView(mIconView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!TextUtils.isEmpty(info.showUrl)) {
            RemoteConfig.reportUrl(info.showUrl);
        }
        if (mListener != null) {
            mListener.onDisplayed();
        }
    }

    private void onIconClicked(IconAdInfo info) {
        if (!TextUtils.isEmpty(info.clickUrl)) {
            RemoteConfig.reportUrl(info.clickUrl);
        }
        // apk wins when both are set. With neither set, nothing opens, but the click is still
        // reported and onClicked still fires.
        String target = !TextUtils.isEmpty(info.apk) ? info.apk
                : !TextUtils.isEmpty(info.pkg) ? MARKET_URL + info.pkg : null;
        if (target != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                // Needed because mContext need not be an Activity, and starting an activity from
                // another context without a new task fails.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Throwable e) {
                LogHelper.e("icon target not opened: " + target, e);
            }
        }
        if (mListener != null) {
            mListener.onClicked();
        }
    }

    /**
     * On the UI thread: takes the icon view out of the container.
     */
    public void removeIconAd(FrameLayout container) {
        // Before any show there is no view, and nothing happens.
        if (mIconView != null) {
            container.removeView(mIconView);
        }
    }
}
