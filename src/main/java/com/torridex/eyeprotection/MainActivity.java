/*
 * Main screen of an overlay filter app: onCreate checks the overlay permission and, once it is
 * granted, initViews wires the power toggle, brightness bar, five mode buttons and auto-mode icon.
 * Each control writes its value through PrefsStore and sends a numbered action intent to
 * MainService. The serviceRunning and filterMode fields mirror stored state, so changes are only
 * forwarded while the filter is on. Ads load only after the consent SDK says they may be
 * requested. The interstitial, once loaded, is shown from the control handlers. Back presses can
 * be replaced by a rating prompt according to a stored counter.
 */
package com.torridex.eyeprotection;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.torridex.commonlib.ui.AppWallListActivity;

import java.util.List;

public class MainActivity extends Activity {

    private ImageView powerIcon = null;
    private Button settingsButton = null;
    private SeekBar brightnessBar = null;
    private TextView brightnessText = null;
    private Button modeButton0 = null;
    private Button modeButton1 = null;
    private Button modeButton2 = null;
    private Button modeButton3 = null;
    private Button modeButton4 = null;
    /**
     * Index 0 to 4 of the selected mode button. setFilterMode reads the old value to restore that
     * button before overwriting it.
     */
    private int filterMode;
    private ImageView autoModeIcon = null;
    /**
     * Copy of the stored on/off flag. It decides whether brightness and mode changes are sent to
     * MainService with action 4.
     */
    private boolean serviceRunning = false;
    /**
     * Set when a load succeeds and cleared on dismissal or a failure to show. The handlers check
     * for null before calling show().
     */
    private InterstitialAd interstitialAd = null;
    private AdView adView = null;
    private LinearLayout adContainer;
    /**
     * Time of the last call that isRapidClick accepted; 0 until the first one.
     */
    private long lastClickTime = 0;
    private ImageView logoView = null;
    private Animation fadeAnimation = null;
    private Handler handler = new Handler();
    private AlertDialog rateDialog = null;
    /**
     * Becomes true only in the granted branch of checkOverlayPermission. Until then onPause and
     * onResume skip the banner calls.
     */
    private boolean permissionGranted = false;
    private AlertDialog extraDialog = null;
    /**
     * Assigned in requestConsent. onConsentFormResult reads it, and that can only happen after
     * requestConsent has run.
     */
    private ConsentInformation consentInfo;

    /**
     * Builds the banner first, then requests the interstitial. Each step has its own try, so a
     * banner failure does not stop the interstitial request. adView is assigned on the first line
     * of loadBannerAd, so the guard holds even if later banner steps throw.
     */
    private void loadAds() {
        // Stored consent and the update callback can both get here; the ads load once.
        if (adView != null)
            return;
        try {
            loadBannerAd();
        } catch (Exception e) {
        }
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // The load is asynchronous; the ad or the error arrives later in the callback.
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            // The content callback is attached as soon as the ad arrives, so a
                            // dismissal clears the field.
                            setInterstitialCallback();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Needs adContainer, which initViews sets before requestConsent can call loadAds. The listener
     * makes the view visible each time an ad loads.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The size is fixed before loadAd sends the request.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    // Returns true unless usage access is currently allowed for this app
    public static boolean isUsageStatsDenied(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing when the op cannot be checked.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    appInfo.uid, appInfo.packageName);
            // Any other mode, including ignored or default, counts as not allowed.
            return mode != AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A failed package lookup is also reported as denied.
        return true;
    }

    /**
     * Every terminal path (dismissed or failed to show) drops the reference. The impression and
     * click hooks do nothing.
     */
    private void setInterstitialCallback() {
        if (interstitialAd == null)
            return;

        interstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                });
    }

    /**
     * Two passes. The first gives the previously selected button its normal background and makes
     * it clickable again. The second gives the new button its selected background and locks it, so
     * the active mode cannot be picked twice. Example: going from 2 to 4 frees modeButton2, locks
     * modeButton4, then stores 4. An id outside 0 to 4 marks no button but is still stored.
     */
    private void setFilterMode(int id) {
        // release the previously selected mode button
        switch (filterMode) {
            case 0:
                modeButton0.setBackgroundResource(2131099832);
                modeButton0.setClickable(true);
                break;
            case 1:
                modeButton1.setBackgroundResource(2131099834);
                modeButton1.setClickable(true);
                break;
            case 2:
                modeButton2.setBackgroundResource(2131099843);
                modeButton2.setClickable(true);
                break;
            case 3:
                modeButton3.setBackgroundResource(2131099828);
                modeButton3.setClickable(true);
                break;
            case 4:
                modeButton4.setBackgroundResource(2131099826);
                modeButton4.setClickable(true);
                break;
            default:
                break;
        }

        // mark the newly selected mode button
        switch (id) {
            case 0:
                modeButton0.setBackgroundResource(2131099833);
                modeButton0.setClickable(false);
                break;
            case 1:
                modeButton1.setBackgroundResource(2131099835);
                modeButton1.setClickable(false);
                break;
            case 2:
                modeButton2.setBackgroundResource(2131099844);
                modeButton2.setClickable(false);
                break;
            case 3:
                modeButton3.setBackgroundResource(2131099829);
                modeButton3.setClickable(false);
                break;
            case 4:
                modeButton4.setBackgroundResource(2131099827);
                modeButton4.setClickable(false);
                break;
            default:
                break;
        }

        filterMode = id;
        PrefsStore.setFilterMode(this, filterMode);

        // A stopped filter is not told; it picks up the stored mode when it is started.
        if (serviceRunning) {
            Intent intent = MainService.createIntent(this, 4);
            startService(intent);
        }
    }

    /**
     * Opens the app wall list screen. The public View signature is the form a view click handler
     * takes.
     */
    public void onClickAppWallIcon(View view) {
        Intent intent = new Intent(MainActivity.this, AppWallListActivity.class);
        startActivity(intent);
    }

    /**
     * Errors from the consent update are dropped. Ads may still load through the canRequestAds
     * check in requestConsent.
     */
    private static void ignoreConsentError(FormError ignored) {
    }

    /**
     * Below Android M the overlay permission needs no runtime grant, so the settings screen is
     * skipped. Request code 1 ties the settings result back to onActivityResult.
     */
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, 1);
        } else {
            permissionGranted = true;
            // This is the only path to initViews, so no control is wired until the permission is
            // held.
            initViews();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                checkOverlayPermission();
                break;
            default:
                break;
        }
    }

    /**
     * Any earlier instance is dismissed first so two prompts never stack. The custom layout is set
     * on the window after show(), replacing the empty alert's content, and the background is made
     * transparent so the layout's own shape shows.
     */
    private void showRateDialog() {
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }

        rateDialog = new AlertDialog.Builder(this).create();
        rateDialog.setCanceledOnTouchOutside(true);
        rateDialog.show();

        Window window = rateDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        wlp.gravity = Gravity.CENTER;
        wlp.dimAmount = 0.45f;
        window.setAttributes(wlp);
        window.setContentView(R.layout.rate_dialog_layout);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView closeImg = window.findViewById(R.id.dlg_close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // No app may handle the market URI; the exception is swallowed so the dialog
                    // still closes and the prompt is still disabled.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception err) {
                }
                rateDialog.dismiss();
                rateDialog = null;
                PrefsStore.setRateDialogEnabled(MainActivity.this, false);
            }
        });

        // Same action as the close icon: open the store page, close, and disable future prompts.
        Button dlgBtn = window.findViewById(R.id.dlg_rate_btn);
        dlgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception err) {
                }
                rateDialog.dismiss();
                rateDialog = null;
                PrefsStore.setRateDialogEnabled(MainActivity.this, false);
            }
        });

        Button dlgButtonExit = window.findViewById(R.id.dlg_exit_btn);
        // Exits without disabling the prompt, so later back presses may show it again.
        dlgButtonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateDialog.dismiss();
                rateDialog = null;
                finish();
            }
        });
    }

    /**
     * Shows a full-width dialog anchored to the bottom. OK opens the usage access settings and
     * puts the hint overlay on top; cancel, an outside touch or back only close it.
     */
    private void showUsageAccessDialog(final Context context) {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The width is the display width in pixels, so the sheet spans the screen.
        layoutParams.width = point.x;
        layoutParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(layoutParams);
        window.setContentView(R.layout.dialog);
        final TextView okText = window.findViewById(R.id.OK);
        TextView cancelText = window.findViewById(R.id.noOK);
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        okText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        Settings.ACTION_USAGE_ACCESS_SETTINGS);
                try {
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The hint is added after the settings screen is launched so it can sit above it.
                showOverlayHint(context);
                dialog.dismiss();

            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(
                    DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
    }

    // Shows a hint overlay above the usage access settings, removed on touch, back or after 10 seconds
    private void showOverlayHint(final Context context) {
        // Shares lastClickTime with any other caller. A second tap within 800 ms adds no second
        // overlay.
        if (isRapidClick())
            return;
        final WindowManager windowManager;
        final View overlayView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.stable_auxiliary_layout, null);
        // The window manager comes from the application context. The overlay window type relies on
        // the overlay permission already granted before initViews.
        windowManager = (WindowManager) (((Activity) context).getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final Handler hideHandler = new Handler();
        final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // From Android O, application windows over other apps must use TYPE_APPLICATION_OVERLAY;
        // earlier releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.TRANSPARENT;
        // The flags are replaced outright, so FLAG_NOT_FOCUSABLE is not set. The overlay can
        // receive the key events its key listener needs. Outside touches are delivered as
        // ACTION_OUTSIDE to the touch listener.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        windowManager.addView(overlayView, layoutParams);
        overlayView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view,
                                   MotionEvent event) {
                try {
                    // Removes the overlay and cancels the timed removal, so the runnable does not
                    // try to remove it a second time.
                    windowManager.removeView(overlayView);
                    hideHandler.removeCallbacks(hideRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every touch, inside or reported from outside, is consumed and closes the hint.
                return true;
            }
        });
        overlayView.setFocusableInTouchMode(true);
        overlayView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode,
                                 KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    try {
                        windowManager.removeView(overlayView);
                        hideHandler
                                .removeCallbacks(hideRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // Returns false, so the back event continues to other handlers after the overlay
                // is removed.
                return false;
            }
        });
        // 10000 ms is the 10 second limit before the overlay removes itself.
        hideHandler.postDelayed(hideRunnable, 10000L);
    }

    /**
     * The info update is asynchronous. canRequestAds is also checked right away using consent
     * stored from an earlier session, so ads can start without waiting. The guard in loadAds makes
     * the later call from the form path do nothing.
     */
    private void requestConsent() {
        // Requests are not tagged as coming from a user under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    showConsentForm();
                },
                error -> {
                    ignoreConsentError(error);
                });

        if (consentInfo.canRequestAds())
            loadAds();
    }

    /**
     * Built only through onCreateDialog with id 1. "No" turns the prompt off; "yes" opens the
     * store page but leaves the prompt enabled.
     */
    private Dialog buildRateDialog() {
        return new dialogs.StyledDialog.Builder(this).setTitle(
                R.string.rate_dialog_title)
                .setStyle(
                        1)
                .setNeutralButton(
                        R.string.rate_dialog_message,
                        null)
                .setNegativeButton(
                        R.string.rate_dialog_btn_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                PrefsStore.setRateDialogEnabled(MainActivity.this, false);
                            }
                        })
                .setPositiveButton(
                        R.string.rate_dialog_btn_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName())));
                                } catch (Exception err) {
                                }
                            }
                        })
                .create();
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. Example: 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Unlike setFilterMode there is no old selection to release, so only the stored mode is
     * marked. It must run after all five buttons have been looked up.
     */
    private void updateFilterButtons() {
        filterMode = PrefsStore.getFilterMode(this);
        switch (filterMode) {
            case 0:
                modeButton0.setBackgroundResource(2131099833);
                modeButton0.setClickable(false);
                break;
            case 1:
                modeButton1.setBackgroundResource(2131099835);
                modeButton1.setClickable(false);
                break;
            case 2:
                modeButton2.setBackgroundResource(2131099844);
                modeButton2.setClickable(false);
                break;
            case 3:
                modeButton3.setBackgroundResource(2131099829);
                modeButton3.setClickable(false);
                break;
            case 4:
                modeButton4.setBackgroundResource(2131099827);
                modeButton4.setClickable(false);
                break;
            default:
                break;
        }
    }

    private void showConsentForm() {
        // The form is shown only if the SDK says consent is required. The callback runs when it
        // closes or when none was needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                error -> onConsentFormResult(error));
    }

    private void onConsentFormResult(FormError ignored) {
        // Consent may have just been given, so it is checked again before loading.
        if (consentInfo.canRequestAds())
            loadAds();
    }

    /**
     * Order matters: adContainer is found before requestConsent runs, because loadAds adds the
     * banner to it. Every listener here writes to PrefsStore before sending its intent, so the
     * stored values are written before each intent is sent.
     */
    private void initViews() {

        adContainer = findViewById(R.id.adContainer);
        // Action 1 is sent on every screen setup, whatever the on/off state.
        startService(MainService.createIntent(this, 1));

        logoView = findViewById(R.id.alogo);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_animator);
        logoView.startAnimation(fadeAnimation);

        settingsButton = findViewById(R.id.SettingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        serviceRunning = PrefsStore.isFilterOn(this);
        powerIcon = findViewById(R.id.PowerIcon);
        powerIcon.setImageResource(serviceRunning ? 2131099842 : 2131099841);
        powerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag is read again before flipping, so the toggle follows the stored
                // value rather than a possibly stale field.
                serviceRunning = PrefsStore.isFilterOn(MainActivity.this);
                serviceRunning = !serviceRunning;
                PrefsStore.setFilterOn(MainActivity.this, serviceRunning);
                powerIcon.setImageResource(serviceRunning ? 2131099842 : 2131099841);
                // Action 2 is sent when the filter turns on and action 3 when it turns off.
                Intent intent = MainService.createIntent(MainActivity.this, serviceRunning ? 2 : 3);
                startService(intent);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        int brightness = PrefsStore.getBrightness(this);
        brightnessText = findViewById(R.id.BrightnessText);
        brightnessText.setText(String.valueOf(brightness) + "%");
        brightnessBar = findViewById(R.id.BrightnessSeek);
        // The bar is set before its listener is attached, and the listener also ignores changes
        // that are not from the user, so restoring the value does not write it back.
        brightnessBar.setProgress(brightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    PrefsStore.setBrightness(MainActivity.this, progress);
                    brightnessText.setText(String.valueOf(progress) + "%");
                    // The value is stored whatever the state, but the service is only told while
                    // the filter runs.
                    if (serviceRunning) {
                        Intent intent = MainService.createIntent(MainActivity.this, 4);
                        startService(intent);
                        if (interstitialAd != null)
                            interstitialAd.show(MainActivity.this);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        modeButton0 = findViewById(R.id.FilterMode一);
        modeButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(0);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        modeButton1 = findViewById(R.id.FilterMode二);
        modeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(1);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        modeButton2 = findViewById(R.id.FilterMode三);
        modeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(2);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        modeButton3 = findViewById(R.id.FilterMode四);
        modeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(3);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        modeButton4 = findViewById(R.id.FilterMode五);
        modeButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(4);
                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);
            }
        });

        // Marks the stored mode and syncs filterMode with PrefsStore before any mode click can
        // call setFilterMode.
        updateFilterButtons();

        boolean autoMode = PrefsStore.isAutoMode(this);
        autoModeIcon = findViewById(R.id.AutoModeIcon);
        // The icon shows the stored auto-mode flag, and the click handler reads that flag again
        // before flipping it.
        autoModeIcon.setImageResource(autoMode ? R.drawable.auto_mode_on : R.drawable.auto_mode_off);
        autoModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean autoMode = PrefsStore.isAutoMode(MainActivity.this);
                autoMode = !autoMode;
                PrefsStore.setAutoMode(MainActivity.this, autoMode);
                autoModeIcon.setImageResource(autoMode ? R.drawable.auto_mode_on : R.drawable.auto_mode_off);
                // Action 5 is sent after every auto-mode toggle, on or off.
                Intent intent = MainService.createIntent(MainActivity.this, 5);
                startService(intent);
            }
        });

        // ask for usage access at most once every three days
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            try {
                boolean usageStatsDenied = MainActivity.isUsageStatsDenied(this);
                ActivityManager am = (ActivityManager) getSystemService(
                        Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

                // The dialog also needs the process list to report at most one entry.
                if (usageStatsDenied && processes.size() <= 1) {
                    long lastTime = PrefsStore.getLastUsageDialogTime(this);
                    long currentTime = System.currentTimeMillis();
                    // 259200000 ms is 3 × 24 × 3600 × 1000. The lastTime > currentTime check also
                    // lets the prompt through when the clock has moved back. Example: last shown
                    // at t, checked at t plus 2 days gives no dialog; at t plus 3 days the time is
                    // stored and the dialog shows. The time is stored before the dialog opens.
                    if (lastTime > currentTime || currentTime - lastTime >= 259200000L) {
                        PrefsStore.setLastUsageDialogTime(this, currentTime);
                        showUsageAccessDialog(this);
                    }
                }
            } catch (Exception e) {
            }

        // Runs after adContainer is set, so the banner has a parent.
        requestConsent();

        // From Android 13, notifications need a runtime grant. The answer goes to
        // onRequestPermissionsResult, not onActivityResult, so reusing code 1 does not start the
        // overlay check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        checkOverlayPermission();
    }

    @Override
    protected void onPause() {
        // Before the grant initViews has not run; super is still called on both paths.
        if (!permissionGranted) {
            super.onPause();
            return;
        }

        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!permissionGranted) {
            return;
        }

        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onDestroy() {
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        powerIcon = null;

        logoView = null;
        brightnessBar = null;
        brightnessText = null;
        modeButton0 = null;
        modeButton2 = null;
        modeButton1 = null;
        modeButton3 = null;
        modeButton4 = null;
        autoModeIcon = null;

        super.onDestroy();
    }

    // true when called again within 800 ms of the previous call
    public boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        // A zero or negative gap (same millisecond or a clock moved back) is not counted as rapid.
        // Rejected calls leave lastClickTime unchanged, so the window is measured from the last
        // accepted call. Example: accepted at 1000, a call at 1500 is rejected, a call at 1900 is
        // accepted.
        if (0 < elapsedTime && elapsedTime < 800) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            boolean openDialog = PrefsStore.isRateDialogEnabled(this);
            if (openDialog) {
                // The count is read before it is bumped, so the rate dialog replaces exiting when
                // backCount is 0, 3 or 6 (the 1st, 4th and 7th back press). At 7 the prompt is
                // turned off for good and the app exits.
                int backCount = PrefsStore.getBackCount(this);
                PrefsStore.setBackCount(this, backCount + 1);
                if (backCount > 6) {
                    PrefsStore.setRateDialogEnabled(this, false);
                } else if (backCount % 3 == 0) {
                    showRateDialog();
                    return true;
                }
            }

            // Reached when the prompt is off, when the count is past 6, or when the count is not a
            // multiple of 3.
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = buildRateDialog();
                break;
        }
        return dialog;
    }
}
