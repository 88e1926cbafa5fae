// Stand-in for material-intro-screen's SlideFragmentBuilder (not served): colours, image, texts and needed permissions of a slide.
package agency.tango.materialintroscreen;

import android.os.Bundle;

public class SlideFragmentBuilder {
    private final Bundle arguments = new Bundle();

    /** Background colour (a colour resource). */
    public SlideFragmentBuilder backgroundColor(int backgroundColor) {
        arguments.putInt(SlideFragment.BACKGROUND_COLOR, backgroundColor);
        return this;
    }

    /** Buttons colour (a colour resource). */
    public SlideFragmentBuilder buttonsColor(int buttonsColor) {
        arguments.putInt(SlideFragment.BUTTONS_COLOR, buttonsColor);
        return this;
    }

    /** Image (a drawable resource). */
    public SlideFragmentBuilder image(int image) {
        arguments.putInt(SlideFragment.IMAGE, image);
        return this;
    }

    /** Title. */
    public SlideFragmentBuilder title(String title) {
        arguments.putString(SlideFragment.TITLE, title);
        return this;
    }

    /** Description. */
    public SlideFragmentBuilder description(String description) {
        arguments.putString(SlideFragment.DESCRIPTION, description);
        return this;
    }

    /** Permissions asked for before the slide is passed. */
    public SlideFragmentBuilder neededPermissions(String[] neededPermissions) {
        arguments.putStringArray(SlideFragment.NEEDED_PERMISSIONS, neededPermissions);
        return this;
    }

    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(new Bundle(arguments));
        return slide;
    }
}
