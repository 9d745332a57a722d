/*
 * Builds an end card from the 1201 layout: the theme-colored price, the saving, the sold count,
 * the title and an animated button. It starts a download of the image file, and then adds the
 * watching or coupon accessory through TemplatePendantLayer. setCallback makes a tap anywhere in
 * the container report video end, and destroy only stops the button animation.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.ExceptionLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.components.video.VideoEndListener;
import com.vallania.sdk.utils.weight.PriceTextView;

public final class Template201Layer implements TemplateLayer {
    public View rootView;
    public FrameLayout container;
    public TextView ctaButton;

    @Override
    public void bind(FrameLayout container, TemplateData data) {
        // The container is kept for its resources, which the saving text format needs.
        this.container = container;
        // Inflation is outside the try, so a failure here propagates to the caller. The returned
        // view is the container itself, because attachToRoot is true.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_zm_template_1201, container, true);
        try {
            Context context = rootView.getContext();
            if (data != null && context != null) {
                PriceTextView priceTv = rootView.findViewById(R.id.zm_ad_price);  // 价格
                TextView savePriceTv = rootView.findViewById(R.id.zm_ad_save_price);
                TextView soldCountDisplayTv = rootView.findViewById(R.id.zm_ad_sold_count_display);  // 购买人数
                TextView title = rootView.findViewById(R.id.zm_template_title);//标题

                ctaButton = rootView.findViewById(R.id.zm_template_button);
                //初始化材料文字的颜色
                int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);
                // Unlike the 1202 and 1203 templates, the currency and price are passed without an
                // emptiness check, so whatever TemplateData returns is handed to PriceTextView.
                if (priceTv != null) {
                    priceTv.setSymbol(data.getCurrency());
                    priceTv.setSymbolSize(14);
                    priceTv.setSymbolColor(themeColor);
                    priceTv.setPrice(data.getPrice());
                    priceTv.setPriceColor(themeColor);
                    priceTv.setPriceSize(24);
                }
                if (savePriceTv != null) {
                    // When TemplateUtils gives an empty saving, the line is hidden.
                    String priceStr = TemplateUtils.calculateSavePrice(data.getPrice(), data.getOriginalPrice());
                    if (!TextUtils.isEmpty(priceStr)) {
                        savePriceTv.setText(String.format(container.getResources().getString(R.string.vallania_ad_template_save), data.getCurrency(), priceStr));
                    } else {
                        savePriceTv.setVisibility(View.GONE);
                    }

                }
                if (soldCountDisplayTv != null) {
                    // The sold count and the title are set as given, with no fallback and no
                    // hiding when empty.
                    soldCountDisplayTv.setText(data.getSoldCountDisplay());
                }
                if (title != null) {
                    title.setText(data.getTitle());
                }
                if (ctaButton != null) {
                    ctaButton.setText(data.getCtaText());
                    int animationType = data.getButtonAnimationType();
                    ButtonAnimator.start(ctaButton, animationType);
                }
                // The image URL is downloaded asynchronously with a null second argument, and no
                // view in this layout is filled from the result here.
                FileDownloadManager.downloadFileAsync(data.getImageUrl(), null);
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ExceptionLogFormatter.format("    >> [Template201Layer] initViews Failed: ", throwable));
        }
        // This runs in its own try, so the accessory is still attempted after a failed fill.
        // TemplatePendantLayer.bind returns at once when data is null.
        try {
            FrameLayout pendantLayout = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bind(pendantLayout, data); //挂件的处理
        } catch (Exception e) {

        }
    }


    @Override
    public void setCallback(VideoEndListener videoEndListener) {
        // rootView is the container, so the click covers the whole card, not just the template
        // area.
        if (rootView != null) {
            ViewClickHelper.bindClick(view -> {
                if (videoEndListener != null) {
                    videoEndListener.onEnd();
                }
            }, rootView);
        }
    }

    @Override
    public void destroy() {
        // Only the animation is stopped, because this layer starts no image loader of its own.
        if (ctaButton != null) {
            ButtonAnimator.cancel(ctaButton);
        }
    }


}
