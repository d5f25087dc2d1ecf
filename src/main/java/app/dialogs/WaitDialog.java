/*
 * Shows a borderless, transparent, non-cancelable dialog with a spinner and an orange message for
 * a given time, then closes it from a Timer. When the time ends, the task also sends message 55 to
 * the caller's Handler. showWithMessage sets the text, drops any pending timer, schedules a new
 * one and shows the dialog; cancelAndDismiss stops the timer and hides the dialog early. The timer
 * task runs on the Timer's own thread, not the main thread.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elralor.asuite.R;

import java.util.Timer;
import java.util.TimerTask;

public class WaitDialog extends Dialog {

    private TextView messageView;
    private ProgressBar progressBar;
    private Timer timer;
    private Handler handler;
    private Context context;

    /**
     * handler must be non-null because the timer task sends to it when the time is up.
     */
    public WaitDialog(Context context, final Handler handler) {
        super(context);

        this.handler = handler;
        this.context = context;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.TRANSPARENT);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(params);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;

        messageView = new TextView(context);
        messageView.setText("");
        messageView.setTextSize(20);
        messageView.setLayoutParams(params2);
        messageView.setTextColor(getContext().getResources().getColor(R.color.orange_default));

        layout.addView(progressBar);
        layout.addView(messageView);

        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // Back presses don't close the dialog; only the timer or cancelAndDismiss do.
        setCancelable(false);

        // The transparent background and the wrap_content size make the window only as large as
        // the spinner and text.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Exceptions are swallowed, and the field is not cleared, so calling this again on a cancelled
     * timer does nothing further.
     */
    private void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
            }
        }
    }

    /**
     * time is in milliseconds; a negative value makes schedule throw. Each call makes a new Timer,
     * and the task cancels its own captured Timer even if the field has been replaced since.
     */
    private void scheduleDismiss(int time) {
        final Timer ownTimer = new Timer();
        timer = ownTimer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The handler is notified first, then the dialog closes, then cancel ends this
                // Timer's thread once the task returns.
                handler.sendEmptyMessage(55);
                dismiss();
                ownTimer.cancel();
            }
        };
        timer.schedule(task, time);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void showWithMessage(String message, int time) {
        setMessage(message);

        // Cancelling first means only the latest call's timer fires; for example, calls with 3000
        // and then 5000 ms dismiss once, 5000 ms after the second call.
        cancelTimer();
        scheduleDismiss(time);

        show();
    }

    /**
     * Stops any pending timer so it can't send to the handler later, then dismisses only if the
     * dialog is showing.
     */
    public void cancelAndDismiss() {
        cancelTimer();
        if (isShowing()) {
            dismiss();
        }
    }
}
