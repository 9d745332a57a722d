/*
 * Builds a horizontal end card: a rounded image, a theme-colored price, the saving, the title and
 * an animated button, followed by the watching or coupon accessory from TemplatePendantLayer. bind
 * does the whole fill in one try, and then binds the accessory in a second try so that it runs
 * even when the fill fails. setCallback makes any tap on the container report video end. destroy
 * stops the animation and cancels the image request.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.ExceptionLogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.components.video.VideoEndListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class TemplateHorizontalLayer implements TemplateLayer {
    public View rootView;
    /**
     * Kept as a field so that the image loader can target it once the text fields are filled.
     */
    public RoundedImageView templateImage;
    public FrameLayout container;
    public TextView ctaButton;
    public final ImageLoader imageLoader = new ImageLoader();

    @Override
    public void bind(FrameLayout container, TemplateData data) {
        this.container = container;
        // With attachToRoot true, rootView is the container itself, so lookups search the whole
        // container. An inflation failure propagates to the caller, because this line sits outside
        // the try.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_zm_template_horizontal, container, true);
        try {
            Context context = rootView.getContext();
            if (data != null && context != null) {
                templateImage = rootView.findViewById(R.id.zm_template_image);
                // The radius is applied as soon as the view is found, before any image is set.
                templateImage.setCornerRadius(4);
                PriceTextView priceTv = rootView.findViewById(R.id.zm_ad_price);  // 价格
                TextView savePriceTv = rootView.findViewById(R.id.zm_ad_save_price);
                TextView title = rootView.findViewById(R.id.zm_template_title);//标题
                ctaButton = rootView.findViewById(R.id.zm_template_button);
                //初始化材料文字的颜色
                int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);
                if (priceTv != null) {
                    // The currency and price are passed as given, with the symbol size 14, the
                    // price size 24 and the theme color for both.
                    priceTv.setSymbol(data.getCurrency());
                    priceTv.setSymbolSize(14);
                    priceTv.setSymbolColor(themeColor);
                    priceTv.setPrice(data.getPrice());
                    priceTv.setPriceColor(themeColor);
                    priceTv.setPriceSize(24);
                }
                if (savePriceTv != null) {
                    // An empty saving from TemplateUtils hides the line instead of showing empty
                    // placeholders.
                    String priceStr = TemplateUtils.calculateSavePrice(data.getPrice(), data.getOriginalPrice());
                    if (!TextUtils.isEmpty(priceStr)) {
                        savePriceTv.setText(String.format(container.getResources().getString(R.string.vallania_ad_template_save), data.getCurrency(), priceStr));
                    } else {
                        savePriceTv.setVisibility(View.GONE);
                    }

                }
                if (title != null) {
                    title.setText(data.getTitle());
                }
                // The button text is set unconditionally, and the animation is stopped later in
                // destroy.
                if (ctaButton != null) {
                    ctaButton.setText(data.getCtaText());
                    int animationType = data.getButtonAnimationType();
                    ButtonAnimator.start(ctaButton, animationType);
                }
                String imgUrl = data.getImageUrl();
                try {
                    if (templateImage != null) {
                        // An empty URL shows the bundled app-icon mipmap instead of leaving the
                        // image blank; a URL is loaded with no listener.
                        if (TextUtils.isEmpty(imgUrl)) {
                            templateImage.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                        } else {
                            imageLoader.load(imgUrl, templateImage, null);
                        }
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
                }
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ExceptionLogFormatter.format("    >> [Template201Layer] initViews Failed: ", throwable));
        }
        try {
            // This is reached even when data is null or the fill failed. TemplatePendantLayer.bind
            // itself returns early on null data.
            FrameLayout pendantLayout = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bind(pendantLayout, data); //挂件的处理
        } catch (Exception e) {

        }
    }


    @Override
    public void setCallback(VideoEndListener videoEndListener) {
        if (rootView != null) {
            // The click is bound to the whole container. A null listener makes the tap do nothing.
            ViewClickHelper.bindClick(view -> {
                if (videoEndListener != null) {
                    videoEndListener.onEnd();
                }
            }, rootView);
        }
    }

    @Override
    public void destroy() {
        // Each step is wrapped separately, so the image request is cancelled even if cancelling
        // the animation throws.
        try {
            if (ctaButton != null) {
                ButtonAnimator.cancel(ctaButton);
            }
        } catch (Exception e) {

        }
        try {
            imageLoader.cancel();
        } catch (Exception e) {

        }

    }
}
