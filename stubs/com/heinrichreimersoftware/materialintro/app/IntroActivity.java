/* Stand-in for material-intro (not served): an activity paging the added slides, with back, next and
 * call-to-action buttons. */
package com.heinrichreimersoftware.materialintro.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.R;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;
import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The content view is built in code: the pager (id mi_pager) above a bar with Back, the
 * call-to-action button and Next ("Done" on the last slide). Next on a slide with permissions asks
 * for the missing ones and moves on only once they are granted; Next on the last slide finishes
 * with RESULT_OK. The call-to-action button skips to the last slide.
 */
public class IntroActivity extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST_CODE = 4711;

    private final List<Slide> slides = new ArrayList<>();
    private FadeableViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout buttonBar;
    private Button backButton;
    private Button ctaButton;
    private Button nextButton;

    private boolean fullscreen = false;
    private boolean buttonBackVisible = true;
    private boolean buttonCtaVisible = false;
    private CharSequence buttonCtaLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullscreen)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Slide fragments restored by the system are dropped: the subclass adds its slides again,
        // and each slide's own fragment must be the one on screen.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments())
                if (fragment instanceof SimpleSlide.SlideFragment)
                    transaction.remove(fragment);
            transaction.commitNow();
        }

        pager = new FadeableViewPager(this);
        pager.setId(R.id.mi_pager);
        adapter = new FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        backButton = makeButton("Back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });
        ctaButton = makeButton(buttonCtaLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(slides.size() - 1, true);
            }
        });
        nextButton = makeButton("Next", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.addView(backButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonBar.addView(ctaButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateButtons();
    }

    private Button makeButton(CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** Takes effect in onCreate; called before super.onCreate. */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBackVisible = visible;
        updateButtons();
    }

    public void setButtonCtaVisible(boolean visible) {
        buttonCtaVisible = visible;
        updateButtons();
    }

    public void setButtonCtaLabel(CharSequence label) {
        buttonCtaLabel = label;
        updateButtons();
    }

    /** Appends a slide; the pager shows it at once, also after onCreate. */
    public boolean addSlide(Slide slide) {
        boolean added = slides.add(slide);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateButtons();
        return added;
    }

    /** The stand-in keeps ViewPager's own scroll duration for Next, Back and skip. */
    public void setPageScrollDuration(long duration) {
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /** Moves on one slide, or finishes on the last, once the current slide's permissions are granted. */
    private void next() {
        int position = pager.getCurrentItem();
        String[] missing = missingPermissions(position);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, PERMISSIONS_REQUEST_CODE);
            return;
        }
        if (position >= slides.size() - 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            pager.setCurrentItem(position + 1, true);
        }
    }

    private String[] missingPermissions(int position) {
        List<String> missing = new ArrayList<>();
        if (position < slides.size() && slides.get(position) instanceof SimpleSlide) {
            for (String permission : ((SimpleSlide) slides.get(position)).getPermissions())
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied leaves the user on the slide; granted carries on as Next would have.
        if (requestCode == PERMISSIONS_REQUEST_CODE && missingPermissions(pager.getCurrentItem()).length == 0)
            next();
    }

    /** Buttons and colours follow the current slide. */
    private void updateButtons() {
        if (nextButton == null)
            return;
        int position = pager.getCurrentItem();
        backButton.setVisibility(buttonBackVisible && position > 0 ? View.VISIBLE : View.INVISIBLE);
        ctaButton.setVisibility(buttonCtaVisible ? View.VISIBLE : View.INVISIBLE);
        ctaButton.setText(buttonCtaLabel);
        nextButton.setText(position >= slides.size() - 1 ? "Done" : "Next");

        if (position < slides.size() && slides.get(position) instanceof SimpleSlide) {
            SimpleSlide slide = (SimpleSlide) slides.get(position);
            if (slide.getBackground() != 0)
                buttonBar.setBackgroundColor(ContextCompat.getColor(this, slide.getBackground()));
            if (slide.getBackgroundDark() != 0)
                getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
    }
}
