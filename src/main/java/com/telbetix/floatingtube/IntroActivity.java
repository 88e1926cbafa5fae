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
 * Onboarding slides. The override of c below records the intro preference once it runs.
 */
public class IntroActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        a(true);
        addSlide(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.des_img_1)
                .a(getString(R.string.app_name))
                .b(getString(R.string.description_1))
                .build());

        addSlide(new SlideFragmentBuilder()
                .a(R.color.colorAccent)
                .b(R.color.des_2)
                .c(R.drawable.des_img_3)
                .a(getString(R.string.title_2))
                .b(getString(R.string.description_2))
                .build(), new MessageButtonBehaviour(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If building the page intent throws, the catch opens a fixed view URI instead.
                try {
                    Intent intent = MainActivity.getFacebookIntent(IntroActivity.this);
                    startActivity(intent);
                } catch (Exception e) {
                    Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        }, getString(R.string.facebook_page)));


        // The overlay-permission slide is added only on API 23 and above, where drawing over other
        // apps needs a runtime grant; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addSlide(new SlideFragmentBuilder()
                    .a(R.color.des_2)
                    .b(R.color.btn_4)
                    .a(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW})
                    .c(R.drawable.des_img_2)
                    .a(getString(R.string.title_3))
                    .b(getString(R.string.description_3))
                    .build(), new MessageButtonBehaviour(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping shows a toast if the overlay permission is already granted;
                    // otherwise it requests it with request code 0.
                    if (VideoActivity.canDrawOverlays(IntroActivity.this)) {
                        Toast.makeText(IntroActivity.this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                    } else {
                        VideoActivity.requestOverlayPermission(IntroActivity.this, 0);
                    }
                }
            }, getString(R.string.title_enable_permission)));
        }


        addSlide(new SlideFragmentBuilder()
                .a(R.color.btn_4)
                .b(R.color.colorPrimaryDark)
                .c(R.drawable.des_img_4)
                .a(getString(R.string.title_4))
                .b(getString(R.string.description_4))
                .build(), new MessageButtonBehaviour(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the website in whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example"));
                startActivity(intent);
            }
        }, getString(R.string.website)));
    }

    @Override
    public void c() {
        // The parent's c runs first; only then is the preference written.
        super.c();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes asynchronously, so the value is visible in memory at once but reaches
        // disk later.
        prefs.edit().putBoolean("PREF_KEY_SHOW_INTRO", true).apply();
    }
}
