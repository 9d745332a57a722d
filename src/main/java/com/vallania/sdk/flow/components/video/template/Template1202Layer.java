/*
 * Builds a product end card inside a given container. bind inflates the layout and fills the
 * title, price, savings, sold count, a coupon or watching-count accessory, a rounded main image
 * and an animated call-to-action button from TemplateData. attach stores the parent view and posts
 * a SizeChangedRunnable, which reads this object's public view fields, so bind must run before
 * attach for the resize to happen. setCallback makes a tap on the template area report video end.
 * destroy removes the pending resize, stops the button animation and cancels image loading.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class Template1202Layer implements TemplateLayer {
    /**
     * A per-instance loader, so destroy can cancel only this layer's image request.
     */
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * A single instance is posted by attach and removed by destroy; because it is the same object,
     * removeCallbacks can find it.
     */
    public final SizeChangedRunnable sizeRunnable = new SizeChangedRunnable(this);
    /**
     * Set by attach and read later by sizeRunnable, which writes this view's LayoutParams height.
     */
    public ViewGroup parentView;
    /**
     * Holds the value inflate returns with attachToRoot true, which is the container itself and
     * not the inflated layout. Every findViewById call therefore searches the whole container, and
     * the resize uses the container's height.
     */
    public View rootView;

    public LinearLayout templateLayout;
    public FrameLayout mainImageContainer;
    public TextView ctaButton;

    @Override
    public void attach(ViewGroup parentView) {
        this.parentView = parentView;
        if (rootView != null) {
            // 布局完成后才能获取大小，使用post处理
            rootView.post(sizeRunnable);
        }
    }

    @Override
    public void bind(FrameLayout container, TemplateData templateData) {
        try {
            // With attachToRoot true, the layout is added to the container straight away, and the
            // call returns the container.
            rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_zm_template_1202, container, true);
            templateLayout = rootView.findViewById(R.id.templateLayout);
            fillViews(container, templateData);
        } catch (Exception ignored) {
        }


    }

    @Override
    public void setCallback(VideoEndListener videoEndListener) {
        // The click target exists only after bind, so calling this first binds nothing. A null
        // listener is tolerated, and the tap is then ignored.
        if (templateLayout != null) {
            ViewClickHelper.bindClick(view -> {
                if (videoEndListener != null) {
                    videoEndListener.onEnd();
                }
            }, templateLayout);
        }
    }

    public void fillViews(FrameLayout container, TemplateData templateData) {
        // fillViews also needs rootView from a successful inflate, so calling it on its own before
        // bind does nothing.
        if (null == templateData || null == rootView) {
            return;
        }
        try {
            Context context = rootView.getContext();
            if (context == null) {
                return;
            }
            //初始化材料文字的颜色
            int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);
            // 设置标题
            TextView titleTextView = rootView.findViewById(R.id.zm_template_title);
            // An empty title leaves whatever text the layout already holds.
            if (titleTextView != null && !TextUtils.isEmpty(templateData.getTitle())) {
                titleTextView.setText(templateData.getTitle());
            }

            // 设置价格
            PriceTextView priceTv = rootView.findViewById(R.id.zm_ad_price);
            // The symbol and price are replaced only when non-empty, but the sizes (symbol 14,
            // price 24) and the theme color are always applied. invalidate makes the view redraw
            // with the new values.
            if (priceTv != null) {
                if (!TextUtils.isEmpty(templateData.getCurrency())) {
                    priceTv.setSymbol(templateData.getCurrency());
                }
                priceTv.setSymbolSize(14);
                priceTv.setSymbolColor(themeColor);
                if (!TextUtils.isEmpty(templateData.getPrice())) {
                    priceTv.setPrice(templateData.getPrice());
                }
                priceTv.setPriceColor(themeColor);
                priceTv.setPriceSize(24);
                priceTv.invalidate();
            }

            // 设置省钱
            TextView savePriceTv = rootView.findViewById(R.id.zm_ad_save_price);
            if (savePriceTv != null) {
                // When TemplateUtils returns an empty saving, the line is hidden instead of
                // showing the format string with empty values.
                String priceStr = TemplateUtils.calculateSavePrice(templateData.getPrice(), templateData.getOriginalPrice());
                if (!TextUtils.isEmpty(priceStr)) {
                    savePriceTv.setText(String.format(container.getResources().getString(R.string.vallania_ad_template_save), templateData.getCurrency(), priceStr));
                } else {
                    savePriceTv.setVisibility(View.GONE);
                }
            }

            // 设置购买次数
            TextView soldCountDisplayTv = rootView.findViewById(R.id.zm_ad_sold_count_display);
            if (soldCountDisplayTv != null) {
                String soldCountDisplay = templateData.getSoldCountDisplay();
                if (!TextUtils.isEmpty(soldCountDisplay)) {
                    soldCountDisplayTv.setText(soldCountDisplay);
                } else {
                    soldCountDisplayTv.setVisibility(View.GONE);
                }
            }

            // 优惠券
            LinearLayout couponContainer = rootView.findViewById(R.id.coupon_container);
            // Accessory type 2 means a coupon. The container becomes visible only when a coupon
            // code exists, and the discount text is set only when it is positive: for example, 15
            // gives "15% off".
            if (templateData.getAccessoryType() == 2) {
                TextView couponDesc = rootView.findViewById(R.id.coupon_desc);
                String couponCode = templateData.getCouponCode();
                if (!TextUtils.isEmpty(couponCode)) {
                    if (couponContainer != null) {
                        couponContainer.setVisibility(View.VISIBLE);
                    }
                    if (couponDesc != null) {
                        int discount = templateData.getCouponDiscount();
                        if (discount > 0) {
                            couponDesc.setText(discount + "% off");
                        }
                    }
                }
            } else {
                couponContainer.setVisibility(View.GONE);
            }
            // 计数器
            TextView watchingAdTxt = rootView.findViewById(R.id.zm_watching_ad_text);
            // Accessory type 1 means a live watching count; any other type hides the text. Each
            // call adds a random step below 200 to the counter in TemplateUtils and shows the new
            // total capped at 9999. A total of 10150 therefore shows "9999".
            if (templateData.getAccessoryType() == 1) {
                if (watchingAdTxt != null) {
                    String watchingAdText = templateData.getWatchingAdText();
                    int addNumber = TemplateUtils.random.nextInt(200);
                    int watchingCount = TemplateUtils.watchingCounter.addAndGet(addNumber);
                    String count = String.valueOf(Math.min(watchingCount, 9999));
                    String fullText = count + " " + watchingAdText;
                    SpannableString spannableString = new SpannableString(fullText);
                    // 为计数部分设置颜色
                    int txtColor = 0xFF141414; // 文字颜色
                    // The span covers only the digits. For "1234 watching", characters 0 to 4 get
                    // the color and the rest keeps the view's color.
                    spannableString.setSpan(new ForegroundColorSpan(txtColor), 0, count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    watchingAdTxt.setText(spannableString);
                    watchingAdTxt.setVisibility(View.VISIBLE);
                }
            } else {
                if (watchingAdTxt != null) {
                    watchingAdTxt.setVisibility(View.GONE);
                }
            }


            // 处理主图和圆角
            mainImageContainer = rootView.findViewById(R.id.main_image_container);
            ImageView mainImage = rootView.findViewById(R.id.main_image);
            // The image container is shown, and a load is started, only when both the image view
            // and a URL exist.
            if (null != mainImage && !TextUtils.isEmpty(templateData.getImageUrl())) {
                if (null != mainImageContainer) {
                    mainImageContainer.setVisibility(View.VISIBLE);
                }
                int cornerRadius = 12; // 圆角的 dp
                float density = context.getResources().getDisplayMetrics().density;
                // The radius in dp is converted to pixels: 12 dp at density 3.0 gives 36 px.
                float pixels = cornerRadius * density;
                mainImage.setOutlineProvider(new RoundedOutlineProvider(pixels));
                // Clipping to the outline is what makes the rounded outline provider cut the image
                // corners.
                mainImage.setClipToOutline(true);
                // Passes this layer to the listener, so the load result can reach the layer's
                // views.
                imageLoader.load(templateData.getImageUrl(), mainImage, new ImageLoadListener(this));

            }

            // 处理按钮
            ctaButton = rootView.findViewById(R.id.zm_template_button);
            if (null != ctaButton) {
                String ctaText = templateData.getCtaText();
                // An empty CTA text falls back to "View More", so the button is never blank.
                if (TextUtils.isEmpty(ctaText)) {
                    ctaText = "View More";
                }
                ctaButton.setText(ctaText);
                int animationType = templateData.getButtonAnimationType();
                // The animation started here is stopped by ButtonAnimator.cancel in destroy.
                ButtonAnimator.start(ctaButton, animationType);
            }
        } catch (Throwable throwable) {
            // Catches Throwable, so any failure stops the remaining steps but does not leave
            // fillViews; it is only logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ExceptionLogFormatter.format("    >> [Template1202Layer] initViews Failed: ", throwable));
        }
    }

    @Override
    public void destroy() {
        try {
            if (null != mainImageContainer) {
                mainImageContainer.removeCallbacks(sizeRunnable);
            }
            if (null != rootView) {
                rootView.removeCallbacks(sizeRunnable);
            }
        } catch (Exception e) {

        }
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
