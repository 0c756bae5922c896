/*
 * Builds a swipeable intro screen on a material-intro IntroActivity. The three feature slides and
 * an automatic metric/imperial choice appear only while a preference flag says the intro has not
 * been shown. A location-permission slide is added only if fine location is not yet granted, so
 * the pager can hold 0 to 4 slides. While the user swipes, a page-change listener looks up each
 * slide's image view once, caches it, and scales and fades the outgoing and incoming images. It
 * also hides the skip button when the last slide is reached.
 */
package com.taltanex.sportler;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;
import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;
import com.taltanex.sportler.tooling.PermissionToolsKt;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;
import com.taltanex.sportler.tooling.UnitTypeGeneral;

import java.util.Locale;

/**
 * Intro activity.
 */
public class WelcomeIntroActivity extends IntroActivity {

    private static final String TAG = "WelcomeIntroActivity";

    /**
     * Kept as fields so the page listener can reach each slide's fragment view after the slides
     * are built.
     */
    private Slide welcomeSlide;
    private Slide trackSlide;
    private Slide friendsSlide;
    private Slide locationPermissionSlide;

    /**
     * Filled in lazily by onPageScrolled; null means the view has not been looked up yet, or its
     * slide was never added.
     */
    private ImageView welcomeImage;
    private ImageView trackImage;
    private ImageView friendsView;
    private ImageView locationPermissionView;

    /**
     * Positions assume all four slides are present: welcome 0, track 1, friends 2, location 3. If
     * the intro was already shown, only the permission slide can exist, and it sits at position 0.
     */
    private static final int SLIDE_POSITIONS = 4;
    private static final int WELCOME_SLIDE_POSITION = SLIDE_POSITIONS - 4;
    private static final int TRACK_SLIDE_POSITION = SLIDE_POSITIONS - 3;
    private static final int FRIEND_SLIDE_POSITION = SLIDE_POSITIONS - 2;
    private static final int LOCATION_PERMISSION_SLIDE_POSITION = SLIDE_POSITIONS - 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullscreen(true);
        super.onCreate(savedInstanceState);
        setButtonBackVisible(false);

        // Defaults to false, so a first launch or a missing key shows the full intro.
        final boolean isIntroShownBefore = SharedPreferencesHelper.readBoolean(
                this, Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, false);

        if (!isIntroShownBefore) {
            // Automatically sets metric or imperial
            autoSelectMetricOrImperial();

            // During a first run the call-to-action button is labelled as a skip button;
            // onPageSelected hides it again on the last slide.
            setButtonCtaVisible(true);
            setButtonCtaLabel(getString(R.string.welcome_intro_skip_button_label));

            welcomeSlide = new SimpleSlide.Builder()
                    .title(getString(R.string.welcome_intro_welcome_title))
                    .description(R.string.welcome_intro_welcome_description)
                    .image(R.drawable.ic_intro_sportler_logo_white_64dp)
                    .background(R.color.colorPrimary)
                    .backgroundDark(R.color.colorPrimaryDarker)
                    .layout(R.layout.welcome_intro_slide)
                    .build();
            addSlide(welcomeSlide);

            trackSlide = new SimpleSlide.Builder()
                    .title(R.string.welcome_intro_track_title)
                    .description(R.string.welcome_intro_track_description)
                    .image(R.drawable.ic_intro_sportler_logo_white_64dp)
                    .background(R.color.colorPrimary)
                    .backgroundDark(R.color.colorPrimaryDarker)
                    .layout(R.layout.welcome_intro_slide)
                    .build();
            addSlide(trackSlide);

            friendsSlide = new SimpleSlide.Builder()
                    .title(R.string.welcome_intro_friends_title)
                    .description(R.string.welcome_intro_friends_description)
                    .image(R.drawable.ic_intro_sportler_logo_white_64dp)
                    .background(R.color.colorPrimary)
                    .backgroundDark(R.color.colorPrimaryDarker)
                    .layout(R.layout.welcome_intro_slide)
                    .build();
            addSlide(friendsSlide);
        }

        // These are the permissions the app asks for
        String[] locationPermissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION};

        String locationPermissionDescription;
        // Exact equality with Q (API 29), so only Android 10 gets the alternate text; both older
        // and newer versions get the generic description.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            locationPermissionDescription =
                    getString(R.string.welcome_intro_location_permission_description_android_10);
        } else {
            locationPermissionDescription =
                    getString(R.string.welcome_intro_location_permission_description);
        }

        // Slide for asking permission
        locationPermissionSlide = new SimpleSlide.Builder()
                .title(R.string.welcome_intro_location_permission_title)
                .description(locationPermissionDescription)
                .image(R.drawable.ic_intro_sportler_logo_white_64dp)
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDarker)
                .permissions(locationPermissions)
                .layout(R.layout.welcome_intro_slide)
                .build();

        // Checked once in onCreate; granting the permission partway through the intro does not
        // change which slides exist or which animations run.
        final boolean isLocationPermissionsDenied =
                !PermissionToolsKt.isLocationPermissionsGranted(this);

        if (isLocationPermissionsDenied) {
            addSlide(locationPermissionSlide);
        }

        setPageScrollDuration(600);

        FadeableViewPager fadeableViewPager = findViewById(R.id.mi_pager);
        // The limit is the largest possible slide count, so every slide's fragment stays created.
        // onPageScrolled relies on getFragment().getView() returning a view even for slides that
        // are off screen.
        fadeableViewPager.setOffscreenPageLimit(SLIDE_POSITIONS);

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Set image views if they have not been set
                if (!isIntroShownBefore) {
                    // Each lookup runs at most once, because the field is non-null afterward and
                    // the check skips it.
                    if (welcomeImage == null) {
                        welcomeImage = welcomeSlide.getFragment().getView().findViewById(R.id.mi_image);
                        welcomeImage.setImageResource(R.drawable.ic_intro_sportler_logo_white_64dp);
                        welcomeImage.setBackgroundResource(R.drawable.ic_intro_icon_background_arc_accent);
                    }
                    if (trackImage == null) {
                        trackImage = trackSlide.getFragment().getView().findViewById(R.id.mi_image);
                        trackImage.setImageResource(R.drawable.ic_intro_location_map_white_64dp);
                        trackImage.setBackgroundResource(R.drawable.ic_intro_icon_background_arc_accent);
                    }
                    if (friendsView == null) {
                        friendsView = friendsSlide.getFragment().getView().findViewById(R.id.mi_image);
                        friendsView.setImageResource(R.drawable.ic_intro_friends_white_64dp);
                        friendsView.setBackgroundResource(R.drawable.ic_intro_icon_background_arc_accent);
                    }
                }

                if (locationPermissionView == null) {
                    // This slide's fragment exists only when it was added, so the lookup is
                    // guarded by the same flag.
                    if (isLocationPermissionsDenied) {
                        locationPermissionView = locationPermissionSlide.getFragment().getView().findViewById(R.id.mi_image);
                        locationPermissionView.setImageResource(R.drawable.ic_intro_location_pin_white_64dp);
                        locationPermissionView.setBackgroundResource(R.drawable.ic_intro_icon_background_arc_accent);
                    }
                }

                // Handle animations and scrolling
                if (!isIntroShownBefore) {
                    // positionOffset goes from 0 to 1 as the pager moves from position toward
                    // position + 1. The image on the current page shrinks and fades while the next
                    // page's image grows in.
                    if (position == WELCOME_SLIDE_POSITION) {
                        translateCurrentView(positionOffset, welcomeImage);
                        translateNextView(positionOffset, trackImage);
                    } else if (position == TRACK_SLIDE_POSITION) {
                        translateCurrentView(positionOffset, trackImage);
                        translateNextView(positionOffset, friendsView);
                    } else if (position == FRIEND_SLIDE_POSITION) {
                        translateCurrentView(positionOffset, friendsView);

                        // The guard keeps translateNextView from receiving a null view when no
                        // permission slide follows the friends slide.
                        if (isLocationPermissionsDenied) {
                            translateNextView(positionOffset, locationPermissionView);
                        }

                    } else if (position == LOCATION_PERMISSION_SLIDE_POSITION) {
                        if (isLocationPermissionsDenied) {
                            translateCurrentView(positionOffset, locationPermissionView);
                        }
                    }

                } else {
                    // Here the only slide that can have been added is the permission slide at
                    // position 0, so its image is animated as the current view.
                    translateCurrentView(positionOffset, locationPermissionView);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the button on whichever slide is last: friends (2) when no permission
                // slide follows, or location (3) when it does.
                if (position == FRIEND_SLIDE_POSITION && !isLocationPermissionsDenied) {
                    setButtonCtaVisible(false);
                    setButtonCtaLabel("");
                } else if (position == LOCATION_PERMISSION_SLIDE_POSITION && isLocationPermissionsDenied) {
                    setButtonCtaVisible(false);
                    setButtonCtaLabel("");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Reads the country from the default locale and stores the result both in shared preferences
     * and in the running Configuration. An empty country code matches none of the three, so it
     * falls through to metric.
     */
    private void autoSelectMetricOrImperial() {
        String locale = Locale.getDefault().getCountry();

        // Locale.US.getCountry() is "US". With the constants on the left, equals is never called
        // on the locale value.
        if (Locale.US.getCountry().equals(locale) ||
                "LR".equals(locale) || "MM".equals(locale)) {

            // If country is US, Liberia, Burma or Myanmar, the app will default to imperial
            SharedPreferencesHelper.write(
                    this,
                    getString(com.taltanex.sportler.R.string.preferences_unit_type_key),
                    UnitTypeGeneral.Imperial.name());

            Configuration.changeUnitType(UnitTypeGeneral.Imperial);

        } else {
            SharedPreferencesHelper.write(
                    this,
                    getString(com.taltanex.sportler.R.string.preferences_unit_type_key),
                    UnitTypeGeneral.Metric.name());

            Configuration.changeUnitType(UnitTypeGeneral.Metric);
        }
    }

    private void translateCurrentView(float positionOffset, View image) {
        // Shrinks and fades linearly: offset 0 gives 1, offset 0.2 gives 0.4, and offset 1/3 gives
        // 0, so the outgoing image vanishes within the first third of the swipe.
        float translateX = 1 - 3 * positionOffset;
        image.setAlpha(translateX);
        image.setScaleX(translateX);
        image.setScaleY(translateX);
    }

    private void translateNextView(float positionOffset, View image) {
        // Simplifies to 2 * positionOffset - 1. Offset 0.5 gives 0, offset 0.75 gives 0.5 and
        // offset 1 gives 1, so the incoming image reaches full size as the page settles.
        float translateX = -1 - (positionOffset / -0.5f);
        image.setAlpha(translateX);
        image.setScaleX(translateX);
        image.setScaleY(translateX);
    }

}
