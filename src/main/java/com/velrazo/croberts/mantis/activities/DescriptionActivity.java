/*
 * Shows one shot-diagnostic entry. The problem key and gun type come from the saved state or the
 * launching intent, and a ShotLabels built from them chooses the layout, title, description,
 * correction sections, and either a still image or a muted looping video. A missing or empty key
 * closes the screen with a toast. When ShotLabels reports a secondary problem, it becomes a link
 * that starts another instance of this activity. Both inputs are written back in
 * onSaveInstanceState, so a recreated screen rebuilds the same content.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.ShotLabels;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ViewThemeUtils;

public class DescriptionActivity extends BaseActivity {

    private String tag = DescriptionActivity.class.getSimpleName();
    /**
     * Problem key from the "problem" extra; every label, image and video lookup below depends on
     * it.
     */
    private String problem;
    /**
     * Gun type from "gun_type"; 0 when neither the saved state nor the intent holds it, and
     * forwarded unchanged to the secondary-problem screen.
     */
    private int gunType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so a recreated activity uses the values
        // stored in onSaveInstanceState.
        if (savedInstanceState != null) {
            problem = savedInstanceState.getString("problem", null);
            gunType = savedInstanceState.getInt("gun_type", 0);

        } else {
            problem = getIntent().getStringExtra("problem");
            gunType = getIntent().getIntExtra("gun_type", 0);
        }

        // Without a key nothing can be looked up, so the screen closes before any layout is set.
        // The return keeps the rest of onCreate from running on a finishing activity.
        if (problem == null || problem.length() == 0) {
            Toast.makeText(this, "Unable to load diagnostic. If this problem persists, please contact feedback@vendor.example", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ShotLabels labels = new ShotLabels(this, problem, gunType);

        // ShotLabels picks one of two layouts, so both must contain every view id looked up below.
        if (labels.isVerticalLayout()) {
            super.setContentView(R.layout.activity_description_vertical);

        } else {
            super.setContentView(R.layout.activity_description_horizontal);
        }

        ImageView image = findViewById(R.id.image);
        TextView labelProblem = findViewById(R.id.label_problem);
        TextView problemDesc = findViewById(R.id.problem_long);
        View viewSecondary = findViewById(R.id.view_secondary);
        TextView labelSecondary = findViewById(R.id.secondary_problem);
        View divider = findViewById(R.id.divider);
        divider.setBackgroundColor(ViewThemeUtils.getGrayColor());

        final VideoView videoView = findViewById(R.id.video);

        // With no corrections, both correction blocks and the divider are hidden, so the divider
        // colour set above only shows when corrections exist.
        if (!labels.hasCorrections()) {
            findViewById(R.id.correction_1).setVisibility(View.GONE);
            findViewById(R.id.correction_2).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        // Null means there is no secondary problem, so the secondary view keeps its layout-defined
        // visibility and gets no click handler.
        final String secondaryProblem = ShotLabels.getSecondaryProblem(this, problem);
        if (secondaryProblem != null) {
            viewSecondary.setVisibility(View.VISIBLE);
            labelSecondary.setText(secondaryProblem);
            labelSecondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens another instance of this screen for the secondary problem, for the
                    // same gun type.
                    final Intent intent = new Intent(DescriptionActivity.this, DescriptionActivity.class);
                    intent.putExtra("problem", secondaryProblem);
                    intent.putExtra("gun_type", gunType);
                    startActivity(intent);
                }
            });
        }

        // Title and description are only overwritten when present; otherwise the layout's own text
        // stays.
        if (labels.getTitle() != null) {
            labelProblem.setText(labels.getTitle());
        }

        if (labels.getDescription() != null) {
            problemDesc.setText(labels.getDescription());
        }

        // Video and image loading share one guard. An OutOfMemoryError or any RuntimeException is
        // logged, and the screen stays open with whatever was already set.
        try {
            if (labels.getVideo() != null) {
                final ShotLabels.VideoInfo video = labels.getVideo();
                // The video takes the image's place, so the image is hidden and the video view
                // shown.
                image.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                final ViewTreeObserver observer = videoView.getViewTreeObserver();
                if (observer.isAlive()) {
                    // The view's width is only known after layout, so its height is set in a
                    // global-layout callback.
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // Removed first, through the view's current observer because the one
                            // captured earlier may no longer be alive, so that the requestLayout
                            // below does not trigger this callback again.
                            videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            try {
                                // The height comes from the laid-out width through
                                // video.heightFor, then is converted to pixels by
                                // DisplayUtil.toPixels.
                                final int heightPx = DisplayUtil.toPixels(video.heightFor(videoView.getWidth()));
                                final ViewGroup.LayoutParams params = videoView.getLayoutParams();
                                params.height = heightPx;
                                videoView.requestLayout();

                            } catch (NullPointerException e) {
                                Analytics.logEvent("VIDEO_VIEW_IS_NULL");
                            }
                        }
                    });
                }

                // uriFor receives the app's package name to build the URI that the video view
                // plays.
                Uri uri = video.uriFor(getPackageName());
                videoView.setVideoURI(uri);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Once prepared, playback is muted and set to loop before it starts.
                        mediaPlayer.setVolume(0, 0);
                        mediaPlayer.setLooping(true);
                        videoView.start();
                    }
                });

            } else {
                image.setImageDrawable(ContextCompat.getDrawable(this, labels.getImageResId()));
            }

        } catch (OutOfMemoryError e) {
            Logger.logInfo(tag, "Out of memory: cannot load image");

        } catch (RuntimeException e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen; the call still falls through to the superclass, whose return
        // value is passed back.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as the intent extras, so onCreate reads both sources the same way.
        outState.putString("problem", problem);
        outState.putInt("gun_type", gunType);
    }
}
