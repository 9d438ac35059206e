package com.obralix.andlocalmusic.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.utils.Utils;

/**
 * Lets the user pick a sleep timer. The caller passes a TimerListener that reads and sets the
 * timer; a dialog recreated by the system has none and closes itself.
 */
public class TimerDialogFragment extends DialogFragment {

    public interface TimerListener {
        long getTimer();

        void setTimer(long miliseconds);
    }

    /**
     * Minutes for each entry of R.array.timer_options, in the same order. 0 turns the timer off.
     */
    private static final int[] TIMER_MINUTES = {0, 15, 30, 45, 60};

    private TimerListener listener;

    public void setTimerListener(TimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated without a listener: show nothing and go away
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Title shows the time left while a timer runs
        long timeLeft = listener.getTimer();
        String title;
        if (timeLeft == 0) {
            title = getString(R.string.timer_title);
        } else {
            title = getString(R.string.timer_title_left, Utils.formatTime((int) timeLeft));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setItems(R.array.timer_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int minutes = TIMER_MINUTES[which];
                listener.setTimer(minutes * 60 * 1000L);

                if (minutes == 0) {
                    Toast.makeText(activity, R.string.timer_off, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.timer_set, minutes), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return builder.create();
    }
}
