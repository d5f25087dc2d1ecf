/*
 * Shows a small, non-cancelable, titleless dialog on a transparent background. It holds an
 * indeterminate spinner and a message line that starts hidden. showMessage and restartTimer arm a
 * java.util.Timer. When it fires, it sends empty message 55 to the supplied Handler and then
 * dismisses the dialog. Only one timer is meant to be pending at a time: each scheduling call
 * cancels the previous one first. dismissIfShowing cancels it so no late message is sent.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elralor.asuite.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialog2 extends Dialog{

    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Refers to the most recently scheduled timer, which cancelTimer stops before a new one
     * replaces it.
     */
    private Timer timer;
    private Handler handler;
    private Context context;

    public ProgressDialog2(Context contextSeleccionado, Handler handlerSeleccionado) {
        super(contextSeleccionado);
        handler = handlerSeleccionado;
        this.context = contextSeleccionado;
        LinearLayout layout = new LinearLayout(contextSeleccionado);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParameters.gravity = android.view.Gravity.CENTER;
        layout.setLayoutParams(layoutParameters);
        layout.setBackgroundColor(Color.TRANSPARENT);
        progressBar = new ProgressBar(contextSeleccionado);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(layoutParameters);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.gravity = android.view.Gravity.CENTER;
        messageView = new TextView(contextSeleccionado);
        messageView.setText("");
        messageView.setTextSize(20);
        messageView.setLayoutParams(tvParams);
        // The text colour is resolved from the app's resources through the dialog's own context.
        messageView.setTextColor(getContext().getResources().getColor(R.color.orange_default));
        // Stays hidden until setMessageVisible(true). setMessage and showMessage change only the
        // text.
        messageView.setVisibility(View.GONE);
        layout.addView(progressBar);
        layout.addView(messageView);
        // Must come before setContentView. Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // With cancelable false, back presses and outside touches leave it open, so the timer or
        // dismissIfShowing must close it.
        setCancelable(false);
        //This code sets the background to be transparent
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current attributes so that only width and height change to WRAP_CONTENT
            // and the rest are kept.
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);
        }
    }

    private void cancelTimer(){
        if (null != timer) {
            // Exceptions from cancel and purge are ignored, so a failed cancel does not stop the
            // caller from rescheduling.
            try {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
                //nothing to do
            }
        }
    }

    private void scheduleDismiss(int timeoutMs) {
        // The task keeps its own reference because the timer field may later point to a newer
        // timer. Cancelling ownTimer ends this timer's thread after one run.
        final Timer ownTimer = new Timer();
        timer = ownTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so the owner learns of the timeout
                // through its Handler rather than directly.
                handler.sendEmptyMessage(55);
                dismiss();
                ownTimer.cancel();
            }
        }, timeoutMs);
    }

    /**
     * Moves the deadline without calling show, for example to extend a dialog that is already
     * visible.
     */
    public void restartTimer(int timeoutMs) {
        cancelTimer();
        scheduleDismiss(timeoutMs);
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    public void setMessageVisible(boolean visible){
        if (visible) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancelling before scheduling means repeated calls leave only the newest timeout pending. Two
     * calls with 3000 then 5000 dismiss once, 5000 ms after the second.
     */
    public void showMessage(String message, int timeoutMs) {
        setMessage(message);
        cancelTimer();
        scheduleDismiss(timeoutMs);
        show();
    }

    /**
     * Cancelling first also stops message 55 from being sent later, even when the dialog was not
     * showing.
     */
    public void dismissIfShowing() {
        cancelTimer();
        if (isShowing()) {
            dismiss();
        }
    }
}
