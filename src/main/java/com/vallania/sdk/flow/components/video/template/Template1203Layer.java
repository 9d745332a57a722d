/*
 * Builds an end card with a rounded image, a price, a saving line, a title and an animated button,
 * and then adds an accessory through TemplatePendantLayer. bind stores the container and inflates
 * into it, fillViews fills the views and finds templateLayout, and setCallback later binds taps on
 * that layout to video end. destroy stops the button animation and cancels the image request.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.components.video.VideoEndListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1203Layer implements TemplateLayer {
    public View rootView;
    /**
     * Found in fillViews, so it stays null, and setCallback binds nothing, until bind has run.
     */
    public View templateLayout;
    /**
     * Kept because fillViews reads string resources from it to format the saving line.
     */
    public FrameLayout container;
    public TextView ctaButton;
    public final ImageLoader imageLoader = new ImageLoader();

    @Override
    public void bind(FrameLayout container, TemplateData data) {
        try {
            // The container is stored before fillViews, which uses it for the saving text.
            this.container = container;
            rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_zm_template_1203, container, true);
            fillViews(data);
            // fillViews catches its own exceptions, so the accessory is still added when filling
            // fails. An exception thrown by inflate itself skips both steps silently.
            FrameLayout pendantLayout = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bind(pendantLayout, data); //挂件的处理
        } catch (Exception ignored) {

        }

    }


    @Override
    public void setCallback(VideoEndListener videoEndListener) {
        // Only taps on templateLayout report the end, not the whole container.
        try {
            if (templateLayout != null) {
                ViewClickHelper.bindClick(view -> {
                    if (videoEndListener != null) {
                        videoEndListener.onEnd();
                    }
                }, templateLayout);
            }
        } catch (Exception e) {
        }
    }

    public void fillViews(final TemplateData adData) {
        if (null == adData) {
            return;
        }
        try {
            Context context = rootView.getContext();
            if (context == null) {
                return;
            }
            templateLayout = rootView.findViewById(R.id.templateLayout);
            final RoundedImageView templateImage = rootView.findViewById(R.id.templateImage);
            // The radius is set before the image loads, so the first drawn frame is already
            // rounded.
            templateImage.setCornerRadius(4);
            String imgUrl = adData.getImageUrl();
            try {
                if (TextUtils.isEmpty(imgUrl)) {
                    // INVISIBLE, unlike GONE, keeps the image's space, so the rest of the layout
                    // does not shift when no URL is given.
                    templateImage.setVisibility(View.INVISIBLE);
                } else {
                    // No listener is given, so nothing here reacts to success or failure of the
                    // load.
                    imageLoader.load(imgUrl, templateImage, null);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
            }


            PriceTextView tvPrice = rootView.findViewById(R.id.tvPrice);
            // The price is set only when non-empty, and the symbol only when a currency exists.
            // The sizes 20 and 14 are always applied, and no color is set here, unlike the 1202
            // template. invalidate redraws with the new values.
            if (tvPrice != null) {
                if (!TextUtils.isEmpty(adData.getPrice())) {
                    tvPrice.setPrice(adData.getPrice());
                }
                tvPrice.setPriceSize(20);
                if (!TextUtils.isEmpty(adData.getCurrency())) {
                    tvPrice.setSymbol(adData.getCurrency());
                }
                tvPrice.setSymbolSize(14);
                tvPrice.invalidate();
            }
            TextView tvSavePrice = rootView.findViewById(R.id.tvSavePrice);
            if (tvSavePrice != null) {
                // An empty saving from TemplateUtils hides the line.
                String priceStr = TemplateUtils.calculateSavePrice(adData.getPrice(), adData.getOriginalPrice());
                if (!TextUtils.isEmpty(priceStr)) {
                    tvSavePrice.setText(String.format(container.getResources().getString(R.string.vallania_ad_template_save), adData.getCurrency(), priceStr));
                } else {
                    tvSavePrice.setVisibility(View.GONE);
                }
            }

            TextView title = rootView.findViewById(R.id.templateTitle);//标题
            if (title != null && !TextUtils.isEmpty(adData.getTitle())) {
                title.setText(adData.getTitle());
            }

            ctaButton = rootView.findViewById(R.id.templateButton);
            // With no CTA text, the button keeps its layout text and no animation starts. Because
            // ctaButton is still assigned, destroy still calls cancel on it.
            if (null != ctaButton && !TextUtils.isEmpty(adData.getCtaText())) {
                ctaButton.setText(adData.getCtaText());
                int animationType = adData.getButtonAnimationType();
                ButtonAnimator.start(ctaButton, animationType);
            }

        } catch (Exception e) {
            // Any failure in the steps above is only logged, so bind goes on to add the accessory.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [Template1203Layer] fill 1203 Failed: ", e));
        }
    }

    @Override
    public void destroy() {
        // Two separate tries, so a failure cancelling the animation still lets the image request
        // be cancelled.
        try {
            if (null != ctaButton) {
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
