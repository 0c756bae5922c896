/* Stand-in for material-intro (not served): a slide made of a layout with an image, a title and a description. */
package com.heinrichreimersoftware.materialintro.slide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.heinrichreimersoftware.materialintro.R;

/**
 * Built with SimpleSlide.Builder. Its fragment inflates the given layout and fills the views
 * mi_image, mi_title and mi_description where the layout has them. Permissions given to the
 * builder are asked for by the intro before the user moves past this slide.
 */
public class SimpleSlide implements Slide {

    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DESCRIPTION_RES = "descriptionRes";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_BACKGROUND = "background";

    private final Bundle arguments = new Bundle();
    private final int background;
    private final int backgroundDark;
    private final String[] permissions;
    private SlideFragment fragment;

    private SimpleSlide(Builder builder) {
        arguments.putInt(ARG_LAYOUT, builder.layout);
        arguments.putCharSequence(ARG_TITLE, builder.title);
        arguments.putInt(ARG_TITLE_RES, builder.titleRes);
        arguments.putCharSequence(ARG_DESCRIPTION, builder.description);
        arguments.putInt(ARG_DESCRIPTION_RES, builder.descriptionRes);
        arguments.putInt(ARG_IMAGE, builder.image);
        arguments.putInt(ARG_BACKGROUND, builder.background);
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        permissions = builder.permissions != null ? builder.permissions : new String[0];
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new SlideFragment();
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /** Colour resource of the slide, 0 for none. */
    public int getBackground() {
        return background;
    }

    /** Darker colour resource for the status bar, 0 for none. */
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private int layout;
        private CharSequence title;
        private int titleRes;
        private CharSequence description;
        private int descriptionRes;
        private int image;
        private int background;
        private int backgroundDark;
        private String[] permissions;

        public Builder title(CharSequence title) {
            this.title = title;
            this.titleRes = 0;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            this.title = null;
            return this;
        }

        public Builder description(CharSequence description) {
            this.description = description;
            this.descriptionRes = 0;
            return this;
        }

        public Builder description(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            this.description = null;
            return this;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        /** The slide's layout; required. */
        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Builds without checking anything, unlike the public material-intro builder, which
         * rejects a slide that has no background colour; here a background of 0 only leaves the
         * colours unset. The layout also stays 0 unless layout(...) was called, so inflating the
         * fragment then fails, whereas the public builder falls back to the library's own slide
         * layout.
         */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }

    /** Reads everything from its arguments, so the system can recreate it. */
    public static class SlideFragment extends Fragment {

        public SlideFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = requireArguments();
            View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);

            ImageView image = view.findViewById(R.id.mi_image);
            if (image != null && args.getInt(ARG_IMAGE) != 0)
                image.setImageResource(args.getInt(ARG_IMAGE));
            setText(view.findViewById(R.id.mi_title), args.getCharSequence(ARG_TITLE), args.getInt(ARG_TITLE_RES));
            setText(view.findViewById(R.id.mi_description), args.getCharSequence(ARG_DESCRIPTION), args.getInt(ARG_DESCRIPTION_RES));
            if (args.getInt(ARG_BACKGROUND) != 0)
                view.setBackgroundColor(ContextCompat.getColor(requireContext(), args.getInt(ARG_BACKGROUND)));
            return view;
        }

        private static void setText(View view, CharSequence text, int textRes) {
            if (!(view instanceof TextView))
                return;
            if (text != null)
                ((TextView) view).setText(text);
            else if (textRes != 0)
                ((TextView) view).setText(textRes);
        }
    }
}
