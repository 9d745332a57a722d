/*
 * Adds an accessory to a container based on TemplateData's accessory type. Type 1 inflates a
 * watching counter fed by the shared counter in TemplateUtils, type 2 inflates a coupon view
 * showing the discount, and any other value adds nothing. bind is the only entry point the
 * template layers use; setCallback and destroy do nothing, because no state is kept.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.video.VideoEndListener;
import com.vallania.sdk.utils.weight.CouponView;

/**
 * 挂件处理
 */
public final class TemplatePendantLayer implements TemplateLayer {

    /**
     * The counter is shared with Template1202Layer, so each view shown raises the number for the
     * next one. A random step below 200 is added, and the total is shown capped at 9999: a total
     * of 9950 shows 9950, while 10020 shows 9999.
     */
    public static void showWatchingView(FrameLayout container, TemplateData data) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePendantLayer] initWatchingView");
            // With attachToRoot true, the returned view is the container, so the lookups below
            // search everything in it.
            View watchView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_watching, container, true);
            TextView tvWatchCount = watchView.findViewById(R.id.tvWatchCount);
            int addNumber = TemplateUtils.random.nextInt(200);
            int watchingCount = TemplateUtils.watchingCounter.addAndGet(addNumber);
            tvWatchCount.setText(String.valueOf(Math.min(watchingCount, 9999)));
            TextView tvWatch = watchView.findViewById(R.id.tvWatch);
            // An empty watching text keeps the label from the layout.
            if (!TextUtils.isEmpty(data.getWatchingAdText())) {
                tvWatch.setText(data.getWatchingAdText());
            }
        }  catch (Exception ignored) {
        }
    }

    @Override
    public void bind(FrameLayout container, TemplateData data) {
        try {
            // A null container, context or data adds nothing, so callers may pass the result of
            // findViewById or null data directly.
            if (container == null || container.getContext() == null || data == null) return;
            //1 显示watching
            if (data.getAccessoryType() == 1) {
                showWatchingView(container, data);
            }


            //2 显示优惠券
            if (data.getAccessoryType() == 2) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePendantLayer] initCouponView");
                LayoutInflater.from(container.getContext()).inflate(R.layout.layout_coupon_view, container, true);
                CouponView view = container.findViewById(R.id.couponView);
                // The discount is shown as its plain string, including 0. For example, 15 becomes
                // "15".
                view.setPercent(String.valueOf(data.getCouponDiscount()));
            }
        }   catch (Exception ignored) {
        }
    }

    @Override
    public void setCallback(VideoEndListener videoEndListener) {
        // 挂件无回调
    }

    @Override
    public void destroy() {

    }

}
