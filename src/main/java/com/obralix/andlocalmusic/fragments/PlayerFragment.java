/*
 * Shows the current song's artwork, or a default image, in a view that can spin slowly, and shows
 * a native ad over it. The song and rotation state can be set before the view exists;
 * onViewCreated then applies them. When artwork is shown, a countdown as long as the song shows
 * the ad every few seconds and hides it at fixed points. Without artwork, the ad is shown one
 * second later and no countdown runs. A close label, shown once an ad has loaded, hides the ad and
 * stops the countdown.
 */
package com.obralix.andlocalmusic.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.BitmapUtils;

public class PlayerFragment extends Fragment {

    /**
     * Id of the song whose image is on screen; updateAvatar skips decoding when the id has not
     * changed.
     */
    private String lastSongId = null;
    /**
     * Holds a rotation request made before the view existed, read back by onViewCreated.
     */
    private boolean rotating;
    private Song currentSong;
    private RotateAnimation rotateAnimation;
    private NativeExpressAdView adView;
    private TextView closeAdText;
    private ImageView songAvatar;
    private Context context;
    /**
     * True only while decoded artwork is shown; showAd picks its mode from it.
     */
    private boolean hasBitmap;
    private CountDownTimer hideAdTimer;

    private void updateAvatar() {
        if (currentSong != null) {
            String songId = currentSong.getId();
            // Same song as last time: keep the current image and hasBitmap.
            if (lastSongId != null && lastSongId.equals(songId)) {
                return;
            } else {
                lastSongId = songId;
            }
            Bitmap b = null;
            if (currentSong.getArtwork() != null) {
                // The artwork is decoded at the big-image dimension in both directions, which
                // limits memory for large images.
                int imageSize = (int) getActivity().getResources().getDimension(R.dimen.dp_big_image_size);
                b = BitmapUtils.loadBitmap(currentSong.getArtwork(), imageSize, imageSize);
                if (b != null) {
                    songAvatar.setImageBitmap(b);
                    hasBitmap = true;
                }
            }
            // Covers both a song without artwork and artwork that failed to decode.
            if (b == null) {
                songAvatar.setImageResource(R.drawable.ic_img_song_default_big);
                hasBitmap = false;
            }

        } else {
            songAvatar.setImageResource(R.drawable.ic_img_song_default_big);
            hasBitmap = false;
        }
    }

    private void hideAd() {
        // Called from the close label. Cancelling the timer as well keeps the ad from coming back
        // for the rest of this song, until showAd runs again.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
        if (hideAdTimer != null) {
            hideAdTimer.cancel();
            hideAdTimer = null;
        }
        closeAdText.setVisibility(View.GONE);
    }

    private void startAdTimer(NativeExpressAdView adView) {
        // Duration is a string of milliseconds, the unit CountDownTimer takes; a non-numeric value
        // throws NumberFormatException here.
        long songDuration = Long.parseLong(currentSong.getDuration());
        // Only one countdown may run, so an earlier one is stopped first.
        if (hideAdTimer != null) {
            hideAdTimer.cancel();
            hideAdTimer = null;
        }

        hideAdTimer = new CountDownTimer(songDuration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick shows a hidden ad when the seconds left are a multiple of 3, and hides
                // it at multiples of 12. At 24 s the first check shows it and the second hides it
                // at once, so it stays hidden; at 21 s it is shown again and reloaded, then stays
                // up until the next multiple of 12.
                long secondsLeft = millisUntilFinished / 1000;
                if (secondsLeft % 3 == 0) {
                    if (adView.getVisibility() != View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                        adView.loadAd(Animations.adRequest);
                    }
                }
                if (secondsLeft % 12 == 0 && adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.INVISIBLE);
                    closeAdText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Clears the field so later calls see no running timer.
                hideAdTimer.cancel();
                hideAdTimer = null;
            }
        }.start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_playing_player, container, false);
        // One full turn around the image centre every 30 s, repeated without end, at constant
        // speed because of the linear interpolator.
        rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(30000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return view;
    }

    public void showAd() {
        if (hasBitmap) {
            // Artwork is shown: start with the ad hidden and let the countdown show it.
            adView.setVisibility(View.INVISIBLE);
            startAdTimer(adView);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                // Runs 1 s later even if a song change happened meanwhile.
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(Animations.adRequest);
                }
            }, 1000);
            // No artwork: the ad stays up, so any countdown from an earlier song is stopped.
            if (hideAdTimer != null) {
                hideAdTimer.cancel();
                hideAdTimer = null;
            }
        }
    }

    /**
     * Safe to call before the view exists; the song is then applied by onViewCreated.
     */
    public void setSong(Context context, Song s) {
        this.context = context;
        currentSong = s;
        if (songAvatar != null) {
            updateAvatar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        songAvatar = (ImageView) getActivity().findViewById(R.id.iv_song_avatar);
        adView = (NativeExpressAdView) getActivity().findViewById(R.id.nav_ads);

        // closeAdText is assigned below; the listener only reads it when an ad finishes loading.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                closeAdText.setVisibility(View.VISIBLE);
            }
        });
        closeAdText = (TextView) getActivity().findViewById(R.id.tv_close_ads);
        closeAdText.setVisibility(View.GONE);
        closeAdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd();
            }
        });
        // Applies the song and rotation state stored before the view existed. A new view has no
        // picture yet, so the last song shown is drawn again too.
        lastSongId = null;
        updateAvatar();
        setRotating(rotating);
        showAd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated starts the countdown again for a new view
        if (hideAdTimer != null) {
            hideAdTimer.cancel();
            hideAdTimer = null;
        }
    }

    public void setRotating(boolean rotate) {
        // With a view, the request is applied at once. Only without one is it stored for
        // onViewCreated, so the field keeps the last value stored before the view existed.
        if (songAvatar != null) {
            if (rotate) {
                songAvatar.startAnimation(rotateAnimation);
            } else {
                songAvatar.clearAnimation();
            }
        } else {
            rotating = rotate;
        }
    }
}
