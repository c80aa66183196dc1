package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.device.App;

import com.garvivel.remote.parental.R;

/**
 * Binds the footer of the charts page: a toggle button that blocks or unblocks the app and an
 * auto button for its rules. What each does is left to the FooterListener.
 */
public class FooterRowHolder {

    public interface FooterListener {
        void onToggleClicked();

        void onAutoClicked();
    }

    private App app;
    private FooterListener listener;
    private Context context;

    public FooterRowHolder(App app, FooterListener listener, Context context) {
        this.app = app;
        this.listener = listener;
        this.context = context;
    }

    public View bindView(View footerView) {
        Button toggleButton = footerView.findViewById(R.id.footer_toggle_button);
        // The label offers the opposite of the app's current state.
        toggleButton.setText(context.getString(app.isBlocked()
                ? R.string.footer_unblock_button : R.string.footer_block_button));
        // Blocking is only offered where the app can be blocked, and rules only where it takes
        // limits.
        toggleButton.setVisibility(app.isBlockingEnabled() ? View.VISIBLE : View.GONE);
        toggleButton.setOnClickListener(view -> listener.onToggleClicked());

        Button autoButton = footerView.findViewById(R.id.footer_auto_button);
        autoButton.setVisibility(app.isLimitsEnabled() ? View.VISIBLE : View.GONE);
        autoButton.setOnClickListener(view -> listener.onAutoClicked());

        return footerView;
    }
}
