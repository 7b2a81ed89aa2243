/*
 * Runs the first-launch introduction: onCreate inflates a tablet or phone layout, and on phones
 * fills three pages in a horizontal scroller and builds a drawn background. After that, scroll
 * callbacks drive updatePageControls, which fades the previous and next buttons and slides the
 * start layout in or out depending on the page offset. The account lookup in showUserEmail fills
 * userEmail and syncCheckBox for the start listener. A restored-library broadcast receiver is
 * registered in onCreate and removed in onDestroy. A weakly referenced background task is queued
 * on the activity's own thread pool.
 */
package com.valreVel.androidPlayer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.drawable.CircleDrawable;
import com.valreVel.drawable.FirstRunBackgroundDrawable;
import com.valreVel.util.AppUtils;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.NetworkUtils;
import com.valreVel.util.TaskExecutor;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTCheckBox;
import com.valreVel.widget.DTHorizontalScrollView;
import com.valreVel.widget.DTPageIndicator;
import com.valreVel.widget.DTTextView;
import com.valreVel.widget.ScrollOffsetListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FirstRunActivity extends Activity implements View.OnClickListener, ScrollOffsetListener {
    /**
     * Set only by showUserEmail when an account exists, so it stays null when no account is found.
     */
    DTCheckBox syncCheckBox = null;
    private DTPageIndicator pageIndicator = null;
    private DTHorizontalScrollView scrollView = null;
    private View startLayout = null;
    private DTButton startButton = null;
    private View previousButton = null;
    private View nextButton = null;
    /**
     * First device account name, or null when there is none or sync is not offered.
     */
    String userEmail = null;
    boolean isTablet = false;

    /**
     * These flags start true and nothing in this class clears them; they pick the page-3 message
     * and are returned as result extras on back.
     */
    boolean hasContent = true;
    boolean hasMagicRadio = true;
    boolean hasAirSync = true;

    View.OnClickListener startClickListener = new StartButtonListener(this);
    BroadcastReceiver restoredReceiver = new RestoredBroadcastReceiver(this);

    /**
     * Up to 4 core and 8 maximum threads, with a bounded queue of 20 tasks; idle extra threads end
     * after 1000 ms.
     */
    ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(
            4, 8, 1000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(20));

    /**
     * Per control: -1 means not yet set, 1 means shown or fading in, 2 means hidden or fading out.
     * Keeping the target state stops every scroll callback from restarting an animation whose
     * alpha or translation has not yet reached its end value.
     */
    private int prevButtonState = -1, nextButtonState = -1, startLayoutState = -1;
    /**
     * The running animation for each control, kept so it can be cancelled before the opposite one
     * starts.
     */
    private ObjectAnimator prevAnimator, nextAnimator, startLayoutAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decides the layout and whether the paged phone setup or the single-screen tablet setup
        // runs below.
        isTablet = AppUtils.isTablet(getApplicationContext());

        final boolean hasLibrary = AppUtils.hasLibrary(getApplicationContext());

        if (isTablet)
            setContentView(R.layout.first_launch_tablet);
        else
            setContentView(R.layout.first_launch_phone);

        // Only the phone layout has page buttons, a scroller and a page indicator; on tablets
        // these fields stay null.
        if (!isTablet) {
            previousButton = findViewById(R.id.previous);
            previousButton.setOnClickListener(this);

            nextButton = findViewById(R.id.next);
            nextButton.setOnClickListener(this);

            startButton = (DTButton)findViewById(R.id.btn_start_using_dt);
            startLayout = findViewById(R.id.start_using_btn_layout);

            if (startLayout != null) {
                startLayout.setOnClickListener(startClickListener);
            }

            scrollView = (DTHorizontalScrollView)findViewById(R.id.scroll_view);
            scrollView.setListener(this);
            pageIndicator = (DTPageIndicator)findViewById(R.id.page_indicator);

            // Three pages match page1 to page3 filled in populatePages, so the scroll offset runs
            // from 0 to 2.
            pageIndicator.setPageCount(3);
            pageIndicator.setColor(Color.parseColor("#838383"));
            pageIndicator.setHighlightColor(Color.parseColor("#ffffff"));
            pageIndicator.setSpacingFactor(5);
            pageIndicator.setPageOffset(0);

            // draw background gradient and lines

            int h_offset = getResources().getDimensionPixelOffset(R.dimen.frs_logo_offset_y);
            // Passes 6 when a library already exists and 3 otherwise.
            int fore_count = hasLibrary ? 6 : 3;

            final FirstRunBackgroundDrawable frsBackground = new FirstRunBackgroundDrawable(getApplicationContext(),
                            fore_count, h_offset
            );

            frsBackground.setDither(true);
            final View view = findViewById(R.id.scroll_container);

            TaskExecutor.setBackgroundCompat(view, frsBackground);

            populatePages();

            float scrollViewOffsetPos = scrollView.getOffsetPosition();

            // Before the first layout pass the height is 0. The non-animated hide in
            // updatePageControls compares translationY with getHeight(), and with both at 0 it
            // would do nothing and leave the start layout showing. So in that case the layout is
            // hidden here and the update is deferred to PageOffsetRunnable posted on the scroll
            // view, with applyChanges false.
            final int height = startLayout.getHeight();

            if (height != 0) {
                updatePageControls(scrollViewOffsetPos, false);
            } else {
                startLayout.setVisibility(View.INVISIBLE);
                scrollView.post(new PageOffsetRunnable(this, scrollViewOffsetPos, false));
            }
        } else {
            showSyncEmail();
            // Tablets have a single screen, so the view lookups search the whole activity rather
            // than one page.
            applyTabletBackgrounds();

            startButton = (DTButton)findViewById(R.id.btn_start_using_dt);
            if (startButton != null) {
                startButton.setOnClickListener(startClickListener);
            }
        }

        // Must stay paired with the unregister call in onDestroy, which uses the same
        // LocalBroadcastManager and receiver instance.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter("com.valreVel.androidplayer.restored");
        lbm.registerReceiver(restoredReceiver, intentFilter);

        postWeakTask(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .unregisterReceiver(restoredReceiver);
    }


    /**
     * The task holds only a WeakReference, so a queued or running task does not keep a finished
     * activity alive.
     */
    private void postWeakTask(FirstRunActivity activity) {
        WeakReference<FirstRunActivity> weakActivity = new WeakReference<>(activity);

        WeakActivityRunnable weakTask = new WeakActivityRunnable(weakActivity);
        TaskExecutor.execute(weakTask, backgroundExecutor);
    }

    /**
     * True only when this is the first launch, network permission is granted and no library has
     * been saved; any one failing skips the introduction.
     */
    static boolean isFirstRunNeeded(final Context ctx) {
        return AudioFocusHelper.isFirstLaunch(ctx)
                && NetworkUtils.hasNetworkPermission(ctx)
                && !MediaLibrary.hasSavedLibrary(ctx);
    }

    /**
     * Chooses text from the account list and the content flags, then fills the three phone pages.
     * Page 1 gets no image (-1), and only page 2 shows the sync email controls.
     */
    final void populatePages() {

        String[] accs = DeviceUtils.getAccountNames(this);
        boolean canHaveSync = accs != null && accs.length > 0;

        // grab the page views
        final View page1 = findViewById(R.id.page1);
        final View page2 = findViewById(R.id.page2);
        final View page3 = findViewById(R.id.page3);

        final String title1 = getString(R.string.first_run_title_page_1);

        final String title2 = getString(R.string.first_run_title_page_2);

        final String title3 = getString(R.string.first_run_title_page_3);

        // True only when content, AirSync and magic radio are all false.
        final boolean firstRunWithoutContext = !hasContent && !hasAirSync && !hasMagicRadio;

        final String msg1 = getString(R.string.first_run_msg_page_1);

        final String msg2 = canHaveSync
                ? getString(R.string.first_run_msg_page_2)
                : getString(R.string.first_run_msg_page_2_no_email);

        final String msg3 = firstRunWithoutContext
                ? getString(R.string.first_run_msg_page_3_no_media_to_store)
                : getString(R.string.first_run_msg_page_3)
        ;

        setupPage(page1, title1, msg1, -1, false);
        setupPage(page2, title2, msg2, R.drawable.first_run_screen_sync_phone, true);
        setupPage(page3, title3, msg3, R.drawable.first_run_screen_magic_radio_phone, false);
    }

    /**
     * tinyImage -1 is the sentinel for no image. The container is then made INVISIBLE, not GONE,
     * so the page keeps its space. Otherwise the image is shown over a CircleDrawable ring built
     * from the circle colour and thickness resources.
     */
    private void setupPage(View pageView, String title, String msg, int tinyImage, boolean showSync) {

        final TextView titleTextView = (TextView)pageView.findViewById(
                R.id.first_run_screen_title
        );
        final TextView msgTextView = (TextView)pageView.findViewById(
                R.id.first_run_screen_msg
        );
        final View imageContainerView = pageView.findViewById(R.id.page_image_container);
        final ImageView pageImageView = (ImageView)pageView.findViewById(R.id.page_image);

        titleTextView.setText(title);
        msgTextView.setText(msg);

        if (tinyImage == -1) {
            imageContainerView.setVisibility(View.INVISIBLE);
        } else {
            imageContainerView.setVisibility(View.VISIBLE);
            pageImageView.setImageResource(tinyImage);

            final int circleColor = getResources().getColor(R.color.first_run_screen_circle);
            final int selThickness = getResources().getDimensionPixelSize(R.dimen.frs_circle_shape_thickness);

            CircleDrawable circleCompositor = new CircleDrawable(
                    circleColor, selThickness
            );

            TaskExecutor.setBackgroundCompat(pageImageView, circleCompositor);
        }

        showUserEmail(pageView, showSync);
        applyBackgrounds(pageView);
    }

    private void applyTabletBackgrounds() {
        /*
          -- round background
          -- linear background that contains the round
          -- title background
        */
        applyBackgrounds(null);
    }

    /**
     * Turns on dithering for the gradient drawables of the page or screen. A null pageView means
     * the tablet layout and searches the whole activity. Each view and drawable is null-checked,
     * so a layout without that element is skipped. A missing resource is logged instead of ending
     * onCreate.
     */
    private void applyBackgrounds(final View pageView) {

        try {
            /* -- round background -- */

            final Resources resources = getResources();

            // This LayerDrawable is loaded fresh from resources and is not attached to any view
            // here.
            final LayerDrawable bgLayerDrawable = (LayerDrawable) resources
                    .getDrawable(R.drawable.first_run_screen_bg_tablet)
            ;

            if (bgLayerDrawable != null) {
                GradientDrawable bgGradientDrawable = (GradientDrawable) bgLayerDrawable
                        .findDrawableByLayerId(R.id.frs_bg_gradient)
                ;

                if (bgGradientDrawable != null) {
                    bgGradientDrawable.setDither(true);
                }
            }

            /* -- title background --*/
            DTTextView tv;
            if (pageView != null) {
                tv = (DTTextView) pageView.findViewById(R.id.first_run_screen_title);
            } else {
                tv = (DTTextView) findViewById(R.id.first_run_screen_title);
            }
            if (tv != null) {
                Drawable titleBackgroundDrawable = tv.getBackground();
                if (titleBackgroundDrawable != null) {
                    titleBackgroundDrawable.setDither(true);
                }
            }

            /* -- linear layout -- */
            final View fragmentMainContainerView;
            if (pageView != null)
                fragmentMainContainerView = pageView
                        .findViewById(R.id.first_run_main_container);
            else
                fragmentMainContainerView = findViewById(R.id.first_run_main_container);

            if (fragmentMainContainerView != null) {
                GradientDrawable fragmentMainContainerDrawable = (GradientDrawable)
                        fragmentMainContainerView.getBackground();

                if (fragmentMainContainerDrawable != null) {
                    fragmentMainContainerDrawable.setDither(true);
                }
            }

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void showSyncEmail() {
        showUserEmail(null, true);
    }

    /**
     * Looks up the email, checkbox and send-email views in the given page, or in the activity when
     * page is null. With sync allowed and at least one account, the first account becomes
     * userEmail and that page's checkbox becomes syncCheckBox. Otherwise all three views are
     * hidden and the general sync text switches to its no-email wording.
     */
    private void showUserEmail(View page, boolean canHaveSync) {
        TextView emailTextView;
        DTCheckBox checkBox;
        TextView sendEmailTextView;

        String[] accs = DeviceUtils.getAccountNames(this);

        if (page == null) {
            emailTextView = (TextView)findViewById(R.id.user_email);
        } else {
            emailTextView = (TextView)page.findViewById(R.id.user_email);
        }

        if (page == null) {
            checkBox = (DTCheckBox)findViewById(R.id.send_link_checkbox);
        } else {
            checkBox = (DTCheckBox)page.findViewById(R.id.send_link_checkbox);
        }

        if (page == null) {
            sendEmailTextView = (TextView)findViewById(R.id.send_email_text);
        } else {
            sendEmailTextView = (TextView)page.findViewById(R.id.send_email_text);
        }

        if (canHaveSync && accs != null && accs.length > 0) {
            syncCheckBox = checkBox;

            userEmail = accs[0];

            emailTextView.setText(userEmail);
        } else if (emailTextView != null) {

            checkBox.setVisibility(View.GONE);
            emailTextView.setVisibility(View.GONE);
            sendEmailTextView.setVisibility(View.GONE);

            // replace the general sync string with a "general sync without email" one

            TextView generalSyncTextView = (TextView)findViewById(R.id.general_sync_text);

            if (generalSyncTextView != null) {
                generalSyncTextView.setText(
                        getString(R.string.first_run_screen_general_sync_text_no_email)
                );
            }
        }
    }

    /**
     * Tells HomePagerActivity first. setResult is called before super.onBackPressed, which
     * finishes the activity, so the caller gets RESULT_CANCELED with the three flags. NoContent is
     * the inverse of hasContent.
     */
    @Override
    public void onBackPressed() {

        HomePagerActivity.onFirstRunCancelled(this);

        // store the additional information into the Intent
        Intent intent = new Intent();

        intent.putExtra("NoContent", !hasContent);
        intent.putExtra("HasMagicRadio", hasMagicRadio);
        intent.putExtra("HasAirSync", hasAirSync);

        // the first launch was cancelled
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }

    @Override
    public void onScrollOffsetChanged(float offset) {
        // Only the phone layout sets pageIndicator, so this also stops tablet callbacks from
        // touching the null page buttons.
        if (pageIndicator != null) {
            pageIndicator.setPageOffset(offset);

            updatePageControls(offset, true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == nextButton) {
            scrollView.scrollToNextPage();
        } else if (view == previousButton) {
            scrollView.scrollToPreviousPage();
        }
    }

    /**
     * Maps the scroll offset (0 to 2 across three pages) to control visibility. The previous
     * button shows above 0.25 and the next button below 1.75, and the start layout only at 2 or
     * more. For example, offset 1.0 shows both buttons and hides start, and 1.9 hides next. With
     * applyChanges true, changes are animated; with false they are applied at once and any running
     * animation is cancelled.
     */
    void updatePageControls(final float scrollViewOffsetPos,
                                    boolean applyChanges) {

        // On Ice Cream Sandwich or later, fade / slide the previous, next
        // and start controls; otherwise just toggle their visibility.

        boolean useAnims = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        if (useAnims) {

            boolean showPrevButton = scrollViewOffsetPos > 0.25f;
            boolean showNextButton = scrollViewOffsetPos < 1.75f;
            boolean showStartButton = scrollViewOffsetPos >= 2.f;

            if (showPrevButton) {
                if (previousButton.getAlpha() != 1.f && prevButtonState != 1) {
                    if (applyChanges) {

                        if (prevAnimator != null)
                            prevAnimator.cancel();

                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(
                                previousButton,
                                "alpha",
                                previousButton.getAlpha(), 1.f
                        );
                        // The duration scales with the alpha still to cover: from alpha 0.4 it is
                        // round(299 × 0.6) = 179 ms, so a fade that was interrupted partway does
                        // not take the full time.
                        fadeIn.setDuration(
                                Math.round(
                                        299.f * (1.f - previousButton.getAlpha())
                                )
                        );
                        fadeIn.start();

                        prevButtonState = 1;
                        prevAnimator = fadeIn;
                    } else {
                        if (prevAnimator != null)
                            prevAnimator.cancel();
                        previousButton.setAlpha(1.f);
                        prevButtonState = 1;
                    }
                }
            }

            if (!showPrevButton) {
                if (previousButton.getAlpha() != 0.f && prevButtonState != 2) {
                    if (applyChanges) {
                        if (prevAnimator != null)
                            prevAnimator.cancel();
                        ObjectAnimator fadeOut = ObjectAnimator
                                .ofFloat(previousButton, "alpha", previousButton.getAlpha(), 0.f);
                        // Scales with the current alpha: from 0.5 it is round(299 × 0.5) = 150 ms.
                        fadeOut.setDuration(
                                Math.round(
                                        299.f * previousButton.getAlpha()
                                )
                        );
                        fadeOut.start();
                        prevButtonState = 2;
                        prevAnimator = fadeOut;
                    } else {
                        if (prevAnimator != null)
                            prevAnimator.cancel();

                        previousButton.setAlpha(0.f);
                        prevButtonState = 2;
                    }
                }
            }

            if (showNextButton) {
                if (nextButton.getAlpha() != 1.f && nextButtonState != 1) {
                    if (applyChanges) {
                        if (nextAnimator != null)
                            nextAnimator.cancel();

                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(
                                nextButton,
                                "alpha",
                                nextButton.getAlpha(), 1.f
                        );
                        fadeIn.setDuration(
                                Math.round(
                                        299.f * (1.f - nextButton.getAlpha())
                                )
                        );
                        fadeIn.start();
                        nextButtonState = 1;
                        nextAnimator = fadeIn;
                    } else {
                        if (nextAnimator != null)
                            nextAnimator.cancel();
                        nextButton.setAlpha(1.f);
                        nextButtonState = 1;
                    }
                }
            }

            if (!showNextButton) {
                if (nextButton.getAlpha() != 0.f && nextButtonState != 2) {
                    if (applyChanges) {
                        if (nextAnimator != null)
                            nextAnimator.cancel();

                        ObjectAnimator buttonFadeOut =
                                ObjectAnimator
                                        .ofFloat(
                                                nextButton,
                                                "alpha",
                                                nextButton.getAlpha(),
                                                0.f
                                        );

                        buttonFadeOut.setDuration(
                                Math.round(
                                        299.f * nextButton.getAlpha()
                                )
                        );
                        buttonFadeOut.start();
                        nextButtonState = 2;
                        nextAnimator = buttonFadeOut;
                    } else {
                        if (nextAnimator != null)
                            nextAnimator.cancel();
                        nextButton.setAlpha(0.f);
                        nextButtonState = 2;
                    }
                }
            }

            if (showStartButton) {
                // Shown means translationY 0, hidden means translationY equal to the layout's
                // height, so the layout slides down out of view.
                if (startLayout.getTranslationY() != 0 && startLayoutState != 1) {
                    if (applyChanges) {
                        startLayout.setVisibility(View.VISIBLE);
                        if (startLayoutAnimator != null)
                            startLayoutAnimator.cancel();

                        final ObjectAnimator translateIn = ObjectAnimator
                                .ofFloat(
                                        startLayout,
                                        "translationY",
                                        startLayout.getTranslationY(),
                                        0
                                );

                        // Scales with the distance left: at translationY 100 of height 200 it is
                        // round(199 × 0.5) = 100 ms.
                        translateIn.setDuration(Math.round(
                                        199.f * (startLayout.getTranslationY() / (float) startLayout.getHeight())
                                )
                        );

                        translateIn.start();

                        startLayoutState = 1;

                        startLayoutAnimator = translateIn;
                    } else {
                        startLayout.setVisibility(View.VISIBLE);
                        if (startLayoutAnimator != null)
                            startLayoutAnimator.cancel();

                        startLayout.setTranslationY(0);
                        startLayoutState = 1;
                    }
                }
            }

            if (!showStartButton) {
                if (startLayout.getTranslationY() != startLayout.getHeight() && startLayoutState != 2) {
                    if (applyChanges) {
                        if (startLayoutAnimator != null)
                            startLayoutAnimator.cancel();

                        final ObjectAnimator translateAway = ObjectAnimator
                                .ofFloat(
                                        startLayout,
                                        "translationY",
                                        startLayout.getTranslationY(),
                                        startLayout.getHeight()
                                );

                        // Scales with the distance left to the bottom: at translationY 50 of
                        // height 200 it is round(199 × 0.75) = 149 ms. The layout stays VISIBLE
                        // while it slides away.
                        translateAway.setDuration(Math.round(
                                        199.f * (1.f - (startLayout.getTranslationY() / (float) startLayout.getHeight()))
                                )
                        );

                        translateAway.start();

                        startLayoutState = 2;
                        startLayoutAnimator = translateAway;
                    } else {
                        startLayout.setVisibility(View.INVISIBLE);
                        if (startLayoutAnimator != null)
                            startLayoutAnimator.cancel();
                        startLayout.setTranslationY(startLayout.getHeight());
                        startLayoutState = 2;
                    }
                }
            }

        } else {
            // Same thresholds as the animated branch, but visibility is only toggled, and only
            // when it differs from the wanted state.
            boolean showPrevButton = scrollViewOffsetPos > 0.25f;
            boolean showNextButton = scrollViewOffsetPos < 1.75f;
            boolean showStartButton = scrollViewOffsetPos >= 2.f;

            if (showPrevButton && previousButton.getVisibility() != View.VISIBLE) {
                previousButton.setVisibility(View.VISIBLE);
            }

            if (!showPrevButton && previousButton.getVisibility() != View.INVISIBLE) {
                previousButton.setVisibility(View.INVISIBLE);
            }

            if (showNextButton && nextButton.getVisibility() != View.VISIBLE) {
                nextButton.setVisibility(View.VISIBLE);
            }

            if (!showNextButton && nextButton.getVisibility() != View.INVISIBLE) {
                nextButton.setVisibility(View.INVISIBLE);
            }

            if (showStartButton && startLayout.getVisibility() != View.VISIBLE) {
                startLayout.setVisibility(View.VISIBLE);
            }

            if (!showStartButton && startLayout.getVisibility() != View.INVISIBLE) {
                startLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
