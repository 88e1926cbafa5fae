// Stand-in for material-intro-screen's SlideFragment (not served): one slide showing its image, title and description.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Reads everything from the arguments set by SlideFragmentBuilder, whereas the library's
 * SlideFragment has public backgroundColor, buttonsColor and neededPermissions that a custom slide
 * overrides; the package-private methods here can't be overridden from another package.
 */
public class SlideFragment extends Fragment {
    static final String BACKGROUND_COLOR = "background_color";
    static final String BUTTONS_COLOR = "buttons_color";
    static final String IMAGE = "image";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";
    static final String NEEDED_PERMISSIONS = "needed_permissions";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        if (arguments.getInt(IMAGE) != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(arguments.getInt(IMAGE));
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
        }
        layout.addView(text(arguments.getString(TITLE), 24));
        layout.addView(text(arguments.getString(DESCRIPTION), 16));
        return layout;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, sizeSp, 0, 0);
        return view;
    }

    /** The background colour resource. */
    int backgroundColor() {
        return getArguments().getInt(BACKGROUND_COLOR);
    }

    /** The buttons colour resource. */
    int buttonsColor() {
        return getArguments().getInt(BUTTONS_COLOR);
    }

    /** The permissions to ask for before the slide is passed, or null. */
    String[] neededPermissions() {
        return getArguments().getStringArray(NEEDED_PERMISSIONS);
    }
}
