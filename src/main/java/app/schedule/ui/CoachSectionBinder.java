package app.schedule.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.apps.ChildRules;
import app.coach2.CoachMessageBuilder;
import app.dialog.ChildStatusResolver;

import com.garvivel.remote.parental.R;

/**
 * Binds the coach message of the dashboard's coach section: the message the resolver picks for
 * the child, with its background, icons and buttons. When no message applies, the message block is
 * hidden and the rest of the section stays.
 */
public class CoachSectionBinder {

    private ChildRules child;
    private ChildStatusResolver statusResolver;

    public CoachSectionBinder(ChildRules child, ChildStatusResolver statusResolver) {
        this.child = child;
        this.statusResolver = statusResolver;
    }

    public View bind(View coachSectionView) {
        View messageContainer = coachSectionView.findViewById(R.id.coach_section_message_container);
        CoachMessageBuilder message = statusResolver.resolveStatus(child);
        if (message == null) {
            messageContainer.setVisibility(View.GONE);
            return coachSectionView;
        }
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.setBackgroundResource(message.getBackgroundRes());

        // Messages about one app show that app's icon; the others carry an icon of their own.
        ImageView iconView = coachSectionView.findViewById(R.id.coach_section_icon_imageView);
        if (message.getApp() != null) {
            message.getApp().loadIcon(iconView);
        } else {
            iconView.setImageDrawable(message.getIconDrawable());
        }

        ImageView secondaryIconView = coachSectionView.findViewById(R.id.coach_section_secondary_icon_imageView);
        Drawable secondaryIcon = message.getSecondaryIconDrawable();
        secondaryIconView.setImageDrawable(secondaryIcon);
        secondaryIconView.setVisibility(secondaryIcon != null ? View.VISIBLE : View.GONE);

        TextView messageView = coachSectionView.findViewById(R.id.coach_section_message_textView);
        messageView.setText(TextUtils.join("\n", message.getMessages()));

        LinearLayout buttonsContainer = coachSectionView.findViewById(R.id.coach_section_buttons_container);
        buttonsContainer.removeAllViews();
        for (Button button : message.getButtons()) {
            buttonsContainer.addView(button, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        buttonsContainer.setVisibility(message.getButtons().isEmpty() ? View.GONE : View.VISIBLE);

        return coachSectionView;
    }
}
