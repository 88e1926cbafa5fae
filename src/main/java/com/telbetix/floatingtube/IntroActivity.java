/*
 * Shows onboarding slides built with the material intro screen library. The slides are, in order:
 * an app intro, one whose button opens the app's Facebook page, one asking for the
 * draw-over-other-apps permission, and one linking to a website. The permission slide is added
 * only on Android 6.0 and later. When the user finishes the intro, the "PREF_KEY_SHOW_INTRO" flag
 * is stored as true in the default shared preferences.
 */
package com.telbetix.floatingtube;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;

/**
 * Onboarding slides. The override of onFinish below records the intro preference once it runs.
 */
public class IntroActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableLastSlideAlphaExitTransition(true);
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.des_img_1)
                .title(getString(R.string.app_name))
                .description(getString(R.string.description_1))
                .build());

        // The second argument adds a message button labelled with the facebook_page string; its
        // click listener is defined inline below.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorAccent)
                .buttonsColor(R.color.des_2)
                .image(R.drawable.des_img_3)
                .title(getString(R.string.title_2))
                .description(getString(R.string.description_2))
                .build(), new MessageButtonBehaviour(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = MainActivity.getFacebookIntent(IntroActivity.this);
                    startActivity(intent);
                } catch (Exception e) {
                    Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        }, getString(R.string.facebook_page)));


        // The overlay permission has to be granted at runtime from Android 6.0 (API 23) on, so
        // older devices skip this slide and see three slides in all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addSlide(new SlideFragmentBuilder()
                    .backgroundColor(R.color.des_2)
                    .buttonsColor(R.color.btn_4)
                    .neededPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW})
                    .image(R.drawable.des_img_2)
                    .title(getString(R.string.title_3))
                    .description(getString(R.string.description_3))
                    .build(), new MessageButtonBehaviour(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A toast confirms a permission that is already granted; otherwise
                    // VideoActivity.requestOverlayPermission is called with 0 as its second
                    // argument.
                    if (VideoActivity.canDrawOverlays(IntroActivity.this)) {
                        Toast.makeText(IntroActivity.this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                    } else {
                        VideoActivity.requestOverlayPermission(IntroActivity.this, 0);
                    }
                }
            }, getString(R.string.title_enable_permission)));
        }


        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.btn_4)
                .buttonsColor(R.color.colorPrimaryDark)
                .image(R.drawable.des_img_4)
                .title(getString(R.string.title_4))
                .description(getString(R.string.description_4))
                .build(), new MessageButtonBehaviour(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the website in whatever app handles ACTION_VIEW for an https link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example"));
                startActivity(intent);
            }
        }, getString(R.string.website)));
    }

    @Override
    public void onFinish() {
        // The parent's onFinish runs first; only then is the preference written.
        super.onFinish();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes the flag asynchronously, so saving it does not block the intro from
        // closing.
        prefs.edit().putBoolean("PREF_KEY_SHOW_INTRO", true).apply();
    }
}
