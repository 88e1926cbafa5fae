// Stand-in for material-intro-screen's MaterialIntroActivity (not served): shows the added slides one at a time with back, next and message buttons; passing the last slide calls onFinish() and finishes.
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {
    /** A fixed id (outside the resource ranges) so that a recreated activity finds its slide's container. */
    private static final int SLIDE_CONTAINER_ID = 0x00ff1001;
    private static final int PERMISSIONS_REQUEST_CODE = 15621;
    private static final String KEY_POSITION = "intro_position";

    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> messageBehaviours = new ArrayList<>();
    private final List<Integer> permissionsAsked = new ArrayList<>();
    private int position;
    private LinearLayout root;
    private Button messageButton;
    private Button backButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = savedInstanceState != null ? savedInstanceState.getInt(KEY_POSITION) : 0;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(SLIDE_CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        messageButton = button("");
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(messageButton, messageParams);
        LinearLayout bar = new LinearLayout(this);
        backButton = button("Back");
        nextButton = button("Next");
        bar.addView(backButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        bar.addView(nextButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSlide(position - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        return button;
    }

    public void addSlide(SlideFragment slide) {
        addSlide(slide, null);
    }

    public void addSlide(SlideFragment slide, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slide);
        messageBehaviours.add(messageButtonBehaviour);
        if (slides.size() - 1 == position) {
            showSlide(position);
        } else if (slides.size() - 1 > position) {
            nextButton.setText("Next");
        }
    }

    /** Fades the last slide out as it is swiped past; the stand-in has no swiping, so nothing fades. */
    public void enableLastSlideAlphaExitTransition(boolean enabled) {
    }

    /** Called when the last slide is passed, just before the activity finishes. */
    public void onFinish() {
    }

    private void next() {
        String[] notGranted = notGrantedPermissions(slides.get(position));
        // A slide's permissions are asked for once; the user may go on without them.
        if (notGranted.length > 0 && !permissionsAsked.contains(position)) {
            permissionsAsked.add(position);
            ActivityCompat.requestPermissions(this, notGranted, PERMISSIONS_REQUEST_CODE);
        } else if (position == slides.size() - 1) {
            onFinish();
            finish();
        } else {
            showSlide(position + 1);
        }
    }

    private String[] notGrantedPermissions(SlideFragment slide) {
        List<String> notGranted = new ArrayList<>();
        String[] permissions = slide.neededPermissions();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(permission);
                }
            }
        }
        return notGranted.toArray(new String[0]);
    }

    /**
     * Slides change only here, through the Back and Next buttons and the back key, and the colours
     * are set at once; in this stub there is no swiping, unlike the library's
     * MaterialIntroActivity, which pages its slides in a swipeable ViewPager and blends the
     * background colour between them as a page is dragged.
     */
    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(SLIDE_CONTAINER_ID, slide).commitAllowingStateLoss();
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
        final MessageButtonBehaviour behaviour = messageBehaviours.get(index);
        messageButton.setVisibility(behaviour != null ? View.VISIBLE : View.GONE);
        if (behaviour != null) {
            messageButton.setText(behaviour.message);
            messageButton.setOnClickListener(behaviour.clickListener);
        }
        backButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(index == slides.size() - 1 ? "Done" : "Next");
        messageButton.setBackgroundColor(buttonsColor);
        backButton.setBackgroundColor(buttonsColor);
        nextButton.setBackgroundColor(buttonsColor);
    }

    @Override
    public void onBackPressed() {
        if (position > 0 && position < slides.size()) {
            showSlide(position - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
    }
}
