/*
 * Shows one onboarding page: header and body text, a video played onto a texture view under a mask
 * image, and a Next button that asks the host activity to advance its pager. The three setters
 * must be called before the view is created and before the surface appears, because their fields
 * are read only in onCreateView and onSurfaceTextureAvailable. A layout listener resizes the text
 * whenever a text view's width changes. The media player exists from surface availability until
 * the surface is destroyed or the fragment is destroyed, and startVideo only acts while it exists.
 */
package com.fenrato.metric.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.activities.OnBoardingActivity;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.SquareImageView;
import com.fenrato.metric.views.SquareTextureView;

public class OnBoardingContentFragment extends Fragment implements TextureView.SurfaceTextureListener {

    private String mContentHeader;
    private String mContentBody;

    /**
     * Raw resource id handed to MediaPlayer.create when the surface becomes available; setting it
     * later has no effect on a player already built.
     */
    private int mTextureViewResID;

    private LinearLayout mLayout;

    private SquareTextureView mTextureView;
    private SquareImageView mMaskView;

    private Button mNextButton;
    private TextView mHeaderTextView;
    private TextView mBodyTextView;

    /**
     * Null before the surface is available and after release, which is what startVideo and both
     * teardown paths check.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Wraps the texture view's SurfaceTexture so the player can render into it; released together
     * with the player when the texture is destroyed.
     */
    private Surface mSurface;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_on_boarding_content, container, false);

        mLayout = (LinearLayout)v.findViewById(R.id.on_boarding_content_layout);

        mTextureView = (SquareTextureView)v.findViewById(R.id.on_boarding_content_video_view);
        mMaskView = (SquareImageView)v.findViewById(R.id.on_boarding_content_video_mask_view);

        mHeaderTextView = (TextView)v.findViewById(R.id.on_boarding_content_header_text_view);
        mBodyTextView = (TextView)v.findViewById(R.id.on_boarding_content_body_text_view);

        mNextButton = (Button)v.findViewById(R.id.on_boarding_content_next_button);

        mHeaderTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaLightItalic());
        mBodyTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mNextButton.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        // The header and body are copied into the views only here, so setter calls made after view
        // creation do not change the shown text.
        mHeaderTextView.setText(mContentHeader);
        mBodyTextView.setText(mContentBody);

        mTextureView.setSurfaceTextureListener(this);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnBoardingActivity)getActivity()).scrollViewPagerToNextPage();
            }
        });


        // use a view tree observer to know when to update the text sizes
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Widths start at 0, so the first real layout always computes a size. Each new width
            // starts again from Float.MAX_VALUE, and Math.min keeps the smallest size that fits
            // across the lines.
            private int headerTextViewPreviousWidth = 0;
            private float headerTextViewTextSize = Float.MAX_VALUE;

            private int bodyTextViewPreviousWidth = 0;
            private float bodyTextViewTextSize = Float.MAX_VALUE;

            @Override
            public void onGlobalLayout() {
                TypedValue outValue = new TypedValue();
                // Reads a float from a dimension resource and uses it as a scale factor for the
                // header size only.
                getResources().getValue(R.dimen.onboarding_text_size_percent, outValue, true);
                float onboardingTextSizeFactor = outValue.getFloat();

                int headerWidth = mHeaderTextView.getWidth();
                int bodyWidth = mBodyTextView.getWidth();

                // update header text size
                if (headerWidth != headerTextViewPreviousWidth) {
                    headerTextViewPreviousWidth = headerWidth;
                    headerTextViewTextSize = Float.MAX_VALUE;

                    String[] headerLines = mHeaderTextView.getText().toString().split("\n");
                    for (String headerLine : headerLines) {

                        // Each line is fitted on its own and the smallest result is kept: lines
                        // that fit at 40px and 28px give 28px, so the widest line still fits.
                        headerTextViewTextSize = Math.min(headerTextViewTextSize, TextAutoResizer.getTextSizeToFit(headerLine, mHeaderTextView.getTypeface(), headerWidth, 1000, 500, 10, 3, false, 0));
                    }

                    // With a factor of 0.8, a fitted 28px becomes 22.4px; the body size below is
                    // applied without this factor.
                    headerTextViewTextSize = headerTextViewTextSize * onboardingTextSizeFactor;

                    // The value is applied as raw pixels, so it is not scaled again by the
                    // font-size setting.
                    mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextViewTextSize);
                }

                // update body text size
                if (bodyWidth != bodyTextViewPreviousWidth) {
                    bodyTextViewPreviousWidth = bodyWidth;
                    bodyTextViewTextSize = Float.MAX_VALUE;

                    String[] bodyLines = mBodyTextView.getText().toString().split("\n");
                    for (String bodyLine : bodyLines) {

                        bodyTextViewTextSize = Math.min(bodyTextViewTextSize, TextAutoResizer.getTextSizeToFit(bodyLine, mBodyTextView.getTypeface(), bodyWidth, 1000, 500, 10, 3, false, 0));
                    }

                    mBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextViewTextSize);
                }
            }
        });

        return v;
    }

    public void startVideo() {
        // Rewinding first means every call replays from the start, including after playback has
        // finished.
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    public void setContentHeader(String contentHeader) {
        mContentHeader = contentHeader;
    }

    public void setContentBody(String contentBody) {
        mContentBody = contentBody;
    }

    public void setTextureViewResID(int textureViewResID) {
        mTextureViewResID = textureViewResID;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface is created before the player, so it still exists and is released on teardown
        // even when create fails.
        mSurface = new Surface(surfaceTexture);

        try {
            mMediaPlayer = MediaPlayer.create(getActivity(), mTextureViewResID);
            // create returns null when the video cannot be read or decoded.
            if (mMediaPlayer == null) {
                return;
            }

            // show the mask and start playback once prepared
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The mask image is set only once the player reports prepared, so it does not
                    // appear for a video that never loads.
                    mMaskView.setImageResource(R.drawable.onboarding_video_mask);

                    // only start if not already playing
                    if (!mMediaPlayer.isPlaying()){
                        mMediaPlayer.start();
                    }
                }
            });
            mMediaPlayer.setSurface(mSurface);
            // Plays once; startVideo is how the page replays it.
            mMediaPlayer.setLooping(false);

        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            return;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stop, reset and release run in that order, and nulling the field stops startVideo and
        // onDestroy from touching a released player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // Returning true lets the TextureView release the SurfaceTexture itself, since nothing
        // renders to it any more.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Covers the fragment being destroyed while its texture is still alive, so the player is
        // still freed.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
