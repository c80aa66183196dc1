package dinnertime;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.apps.ActivityCategory;

/**
 * Keeps the chosen duration, topic and expanded flag in this object and reapplies them to a row
 * view each time inflateView binds one, so the choices outlive a recycled or recreated view while
 * the view fields are looked up again on every bind.
 */
public class DinnerTimeHeader {

    /**
     * Used to resolve colours, drawables, strings and the layout inflater.
     */
    private Context context;
    /**
     * The fragment is asked to hide the keyboard and supplies the context for the input method
     * service.
     */
    private DinnerTimeFragment host;

    /**
     * Shows the duration as built by formatDuration; reassigned on every bind.
     */
    private TextView durationText;

    /**
     * Upper limit in minutes; formatDuration shows 720 as "12h".
     */
    private static int maxDuration = 720;

    private ImageView topicImage;
    private TextView topicText;

    /**
     * Receives the free-text topic; its watcher copies each change into customText.
     */
    private EditText customEditText;

    private View dinnerContainer;
    private ImageView dinnerIcon;
    private TextView dinnerLabel;

    private View workContainer;
    private ImageView workIcon;
    private TextView workLabel;

    private View sleepContainer;
    private ImageView sleepIcon;
    private TextView sleepLabel;

    private View customContainer;
    private ImageView customIcon;
    private TextView customLabel;
    /**
     * Latest text typed in customEditText, or null after each bind until the user types.
     */
    private String customText;

    /**
     * Null until the first bind, which picks Dinner; after that it is kept across binds and
     * restored onto the new views.
     */
    private ActivityCategory selectedTopic;

    /**
     * Remembered so a rebind restores whether the topic section is open; starts collapsed.
     */
    private boolean expanded = false;

    /**
     * Minutes; 0 means not yet bound, and inflateView turns it into the 10-minute floor.
     */
    private int duration = 0;

    public DinnerTimeHeader(Context context, DinnerTimeFragment host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Restores the unselected look (transparent background, plain icon, secondary text colour) of
     * one topic's tile; selectTopic calls it for the old topic before styling the new one, so only
     * one tile looks selected.
     */
    private void deselectTopic(ActivityCategory topic) {
        switch (topic) {
            case Other:
                customContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_transparent));
                customIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_custom));
                customLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_secondary));
                break;
            case Sleep:
                sleepContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_transparent));
                sleepIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_audodo));
                sleepLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_secondary));
                break;
            case Dinner:
                dinnerContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_transparent));
                dinnerIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_defaut));
                dinnerLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_secondary));
                break;
            case Work:
                workContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_transparent));
                workIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_auboulot));
                workLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_secondary));
                break;
            default:
                break;
        }
    }

    /**
     * The watcher keeps customText equal to the field's whole content after every edit, so
     * getCustomText never reads the view.
     */
    private TextWatcher createCustomTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the complete current text, not only the changed range, so storing it whole
                // is enough.
                customText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        };
    }

    /**
     * The less button gets the more button so a step down from the maximum can re-enable it;
     * createMoreListener does the mirror for the floor.
     */
    private View.OnClickListener createLessListener(final ImageView moreButton) {
        return viewClicked -> decreaseDuration(moreButton, viewClicked);
    }

    private View.OnClickListener createMoreListener(final ImageView lessButton) {
        return moreView -> increaseDuration(lessButton, moreView);
    }

    /**
     * Splits minutes into hours and remainder: 90 gives "1h30", 120 gives "2h", 50 gives "50 min",
     * and 0 gives "0 min".
     */
    private String formatDuration(int duration) {
        int hours = duration / 60;
        int minutes = duration % 60;

        if (hours != 0 && minutes != 0)
            return hours + "h" + minutes;

        if (hours != 0)
            return hours + "h";

        return minutes + " min";
    }

    /**
     * Steps down by 30 above an hour and by 10 at or below it, so from 90 the next values are 60,
     * 50, 40 and down to the 10-minute floor, the reverse of increaseDuration's steps.
     */
    private void decreaseDuration(ImageView moreButton, View lessView) {
        // Any step down from the maximum leaves room above, so the more button becomes usable
        // again.
        if (this.duration == maxDuration)
            moreButton.setEnabled(true);

        // Already at the floor; nothing changes.
        if (this.duration == 10)
            return;

        // Strictly above 60 so that 60 itself steps by 10 to 50, matching increaseDuration, which
        // reaches 60 by tens and leaves it by thirties.
        if (this.duration > 60)
            this.duration -= 30;
        else
            this.duration -= 10;

        if (this.duration == 10)
            lessView.setEnabled(false);
        else
            lessView.setEnabled(true);

        // Text and backgrounds are both refreshed after each step so they match the new value.
        durationText.setText(this.formatDuration(this.duration));
        showLimits(lessView, moreButton);
    }

    /**
     * Steps up by 10 below an hour and by 30 from an hour on: 50, 60, 90, 120 and so on, reaching
     * 720 exactly from 690.
     */
    private void increaseDuration(ImageView lessButton, View moreView) {
        // Leaving the floor makes the less button usable again.
        if (this.duration == 10)
            lessButton.setEnabled(true);

        if (this.duration >= DinnerTimeHeader.maxDuration)
            return;

        if (this.duration >= 60)
            this.duration += 30;
        else
            this.duration += 10;

        // Once a step lands on 720 the more button is disabled; further clicks would also stop at
        // the check above.
        if (this.duration >= DinnerTimeHeader.maxDuration)
            moreView.setEnabled(false);

        durationText.setText(this.formatDuration(this.duration));
        showLimits(lessButton, moreView);
    }

    /**
     * The buttons' backgrounds show the limits of the current duration: "less" looks disabled at
     * the 10-minute floor and "more" at the maximum.
     */
    private void showLimits(View lessButton, View moreButton) {
        if (this.duration == 10)
            lessButton.setBackgroundResource(R.drawable.bt_moins_disabled);
        else
            lessButton.setBackgroundResource(R.drawable.bt_moins);

        if (this.duration == DinnerTimeHeader.maxDuration)
            moreButton.setBackgroundResource(R.drawable.bt_plus_disabled);
        else
            moreButton.setBackgroundResource(R.drawable.bt_plus);
    }

    /**
     * Choosing a preset topic hides the keyboard and drops focus from the custom field; clearing
     * focus calls onCustomFocusChanged with false, which changes nothing.
     */
    private void onDinnerClicked(View v) {
        this.selectTopic(ActivityCategory.Dinner);
        host.hideKeyboard();
        customEditText.clearFocus();
    }

    private void onSleepClicked(View v) {
        this.selectTopic(ActivityCategory.Sleep);
        host.hideKeyboard();
        customEditText.clearFocus();
    }

    private void onWorkClicked(View v) {
        this.selectTopic(ActivityCategory.Work);
        host.hideKeyboard();
        customEditText.clearFocus();
    }

    /**
     * Selects Other, then focuses the field and asks the input method to show the keyboard without
     * forcing it; the focus request also reaches onCustomFocusChanged, which selects Other again
     * with the same result.
     */
    private void onCustomClicked(View v) {
        this.selectTopic(ActivityCategory.Other);
        customEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.customEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Tapping straight into the text field selects Other without a click on its tile; losing focus
     * leaves the selection alone.
     */
    private void onCustomFocusChanged(View v, boolean hasFocus) {
        if (hasFocus)
            selectTopic(ActivityCategory.Other);
    }

    /**
     * Opens or closes the topic list, judged by the list's current visibility, and records the
     * result in expanded so inflateView can restore it; the custom tile is shown and hidden
     * together with the list.
     */
    private void toggleSection(LinearLayout layout, View topicHeader, View view) {
        if (layout.getVisibility() == View.GONE) {
            this.expanded = true;
            layout.setVisibility(View.VISIBLE);
            customContainer.setVisibility(View.VISIBLE);

            // When open, the header's bottom margin is zero; when closed it gets the elevation_2dp
            // dimension.
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) topicHeader.getLayoutParams());
            params.bottomMargin = 0;

            // Changing the margin on the existing params object does not by itself relayout the
            // view, hence the explicit request.
            topicHeader.requestLayout();
        } else {
            this.expanded = false;
            layout.setVisibility(View.GONE);
            customContainer.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) topicHeader.getLayoutParams());
            params.bottomMargin = topicHeader.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);

            topicHeader.requestLayout();
        }
    }

    /**
     * Null until the user types after the latest bind, since inflateView clears it.
     */
    public String getCustomText() {
        return customText;
    }

    /**
     * At least 10 once a view has been bound; 0 before the first bind.
     */
    public final int getDuration() {
        return duration;
    }

    public ActivityCategory getSelectedTopic() {
        return selectedTopic;
    }

    /**
     * Reuses convertView when given, else inflates the layout for parent without attaching it,
     * then looks up every child view again, rewires listeners to this object and reapplies the
     * stored duration, expanded state and topic; selectTopic styles the views found here, so this
     * must run first.
     */
    public final View inflateView(View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.list_item_dinner_time_header, parent, false);
        }

        this.durationText = view.findViewById(R.id.list_item_dinner_time_header_duration_textView);

        ImageView lessButton = view.findViewById(R.id.list_item_dinner_time_header_button_less);
        // On the first bind duration is still 0, so the button is disabled, as the 10-minute
        // default set below requires.
        lessButton.setEnabled(this.duration > 10);

        ImageView moreButton = view.findViewById(R.id.list_item_dinner_time_header_button_more);

        // Each listener holds the opposite button so a step can change that button's enabled
        // state.
        lessButton.setOnClickListener(this.createLessListener(moreButton));
        moreButton.setOnClickListener(this.createMoreListener(lessButton));

        LinearLayout topicContent = view.findViewById(R.id.list_item_dinner_time_header_topic_content);

        topicText = view.findViewById(R.id.list_item_dinner_time_header_topic_textView);
        topicImage = view.findViewById(R.id.list_item_dinner_time_header_topic_imageView);

        dinnerContainer = view.findViewById(R.id.list_item_dinner_time_header_atable_container);
        dinnerIcon = view.findViewById(R.id.list_item_dinner_time_header_topic_atable_default_imageView);
        dinnerLabel = view.findViewById(R.id.list_item_dinner_time_header_topic_atable_default_textView);
        dinnerContainer.setOnClickListener(this::onDinnerClicked);

        sleepContainer = view.findViewById(R.id.list_item_dinner_time_header_sleep_container);
        sleepIcon = view.findViewById(R.id.list_item_dinner_time_header_topic_aulit_default_imageView);
        sleepLabel = view.findViewById(R.id.list_item_dinner_time_header_topic_aulit_default_textView);
        sleepContainer.setOnClickListener(this::onSleepClicked);

        workContainer = view.findViewById(R.id.list_item_dinner_time_header_work_container);
        workIcon = view.findViewById(R.id.list_item_dinner_time_header_topic_auboulot_default_imageView);
        workLabel = view.findViewById(R.id.list_item_dinner_time_header_topic_auboulot_default_textView);
        workContainer.setOnClickListener(this::onWorkClicked);

        customContainer = view.findViewById(R.id.list_item_dinner_time_header_topic_custom);
        customIcon = view.findViewById(R.id.list_item_dinner_time_header_custom_imageView);
        customLabel = view.findViewById(R.id.list_item_dinner_time_header_custom_textView);
        customContainer.setOnClickListener(this::onCustomClicked);

        this.customEditText = view.findViewById(R.id.list_item_dinner_time_header_custom_editText);
        // A recycled view's watcher (kept in the tag) is replaced, not joined by another.
        this.customEditText.removeTextChangedListener((TextWatcher) this.customEditText.getTag());
        this.customEditText.setTag(this.createCustomTextWatcher());
        this.customEditText.addTextChangedListener((TextWatcher) this.customEditText.getTag());
        this.customEditText.setOnFocusChangeListener(this::onCustomFocusChanged);

        View topicHeader = view.findViewById(R.id.list_item_dinner_time_header_topic_header);
        // The toggle reads topicContent's visibility at click time, so each click flips the
        // current state.
        topicHeader.setOnClickListener((v) -> this.toggleSection(topicContent, topicHeader, v));

        if (expanded) {
            topicContent.setVisibility(View.VISIBLE);
            customContainer.setVisibility(View.VISIBLE);
        } else {
            topicContent.setVisibility(View.GONE);
            customContainer.setVisibility(View.GONE);
        }

        // First bind: start at the 10-minute floor.
        if (this.duration == 0)
            this.duration = 10;

        this.durationText.setText(this.formatDuration(this.duration));

        // The less button's enabled state is set from the bound duration above; the step methods
        // then update it, and each shows the limits again.
        showLimits(lessButton, moreButton);

        // Clearing the field fires the watcher added above, so customText is reset to null
        // afterwards; typed text is thus discarded on every bind while the topic is kept.
        this.customEditText.setText(null);
        this.customText = null;

        // A first bind selects Dinner; later binds reapply the stored topic, since the view fields
        // were just reassigned to the new views.
        if (this.selectedTopic == null) {
            this.selectTopic(ActivityCategory.Dinner);
        } else {
            this.selectTopic(this.selectedTopic);
            // For Other, focus returns to the text field, which through onCustomFocusChanged
            // selects Other once more.
            if (this.selectedTopic == ActivityCategory.Other)
                this.customEditText.requestFocus();
        }

        return view;
    }

    /**
     * Styles the old topic's tile back to normal, records the new topic, then highlights its tile
     * and updates the header's icon and label; selecting the already selected topic simply
     * restyles it, and this is returned so calls can be chained. topic must not be null, as a
     * switch on null throws NullPointerException.
     */
    public DinnerTimeHeader selectTopic(ActivityCategory topic) {
        if (this.selectedTopic != null)
            this.deselectTopic(this.selectedTopic);

        // Stored before the switch, so a value matched by no case is still recorded.
        this.selectedTopic = topic;

        switch (topic) {
            case Other:
                customContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_primary));
                customIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_custom_selected));
                customLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_tertiary));

                // The header shows the topic's plain icon, while the tile gets the selected
                // variant.
                topicImage.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_custom));
                topicText.setText(this.context.getString(R.string.dinner_time_multiple_topic_other));

                break;
            case Sleep:
                sleepContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_primary));
                sleepIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_audodo_selected));
                sleepLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_tertiary));

                topicImage.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_audodo));
                topicText.setText(this.context.getString(R.string.dinner_time_multiple_topic_sleep));

                break;
            case Dinner:
                dinnerContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_primary));
                dinnerIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_defaut_selected));
                dinnerLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_tertiary));

                topicImage.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_defaut));
                topicText.setText(this.context.getString(R.string.dinner_time_multiple_topic_dinner));

                break;
            case Work:
                workContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.remote_primary));
                workIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_auboulot_selected));
                workLabel.setTextColor(ContextCompat.getColor(this.context, R.color.remote_tertiary));

                topicImage.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_atable_auboulot));
                topicText.setText(this.context.getString(R.string.dinner_time_multiple_topic_work));

                break;
            default:
                break;
        }

        return this;
    }
}
