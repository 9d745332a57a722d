/*
 * Resizes the parent view of a Template1202Layer so that it fills the height its root view has
 * left after the template area. It reads the owner's rootView, templateLayout and parentView
 * fields only when run, which is why it is posted after layout. It changes nothing until all three
 * are set.
 */
package com.vallania.sdk.flow.components.video.template;

import android.view.ViewGroup;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 根据根布局与内容区域的高度差重新设置父布局的高度
 */
public final class SizeChangedRunnable implements Runnable {
    public final Template1202Layer owner;

    public SizeChangedRunnable(Template1202Layer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.rootView != null && owner.templateLayout != null && owner.parentView != null) {
                // 重新设置父布局的高度
                int viewHeight = owner.rootView.getHeight() - owner.templateLayout.getHeight();
                ViewGroup parentView = owner.parentView;
                ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                if (layoutParams != null) {
                    // The parent gets the root height minus the template height, in pixels: for
                    // example, a root of 600 and a template of 200 give the parent 400.
                    layoutParams.height = viewHeight;
                    parentView.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [Template1202Layer] onSizeChangedRunnable Failed: ", e));
        }
    }
}
