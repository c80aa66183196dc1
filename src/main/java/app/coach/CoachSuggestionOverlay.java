/*
 * Builds an overlay view holding a coach message and up to two buttons for one app or category.
 * The message is chosen from the requested suggestion type and, for Automatic, from the item's
 * category restriction, limits and quota settings. The constructor captures the owner's name, the
 * item's name and whether it is a category, then inflates and fills the layout at once. Callers
 * therefore attach callbacks afterwards through the chaining setters and take the result from
 * getView. Each button forwards to one method of CoachSuggestionActions or UnfairQuotasActions,
 * and most also log an analytics message; only the UnfairQuotas and overused variants reveal the
 * seven-day quota table.
 */
package app.coach;

import app.device.App;
import app.device.CategoryApp;
import app.device.AppCategory;
import app.family.header.FontCache;
import app.styleable.AnalyticsTracker;
import app.text.StyledTypefaceSpan;
import app.quota.Quota;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvivel.remote.parental.R;

import java.util.List;

class CoachSuggestionOverlay {

    /**
     * UnfairBlock and UnfairQuotas force their own variant, while Automatic lets buildViews pick
     * the variant from the item's state.
     */
    static  enum SuggestionType {
        UnfairBlock, UnfairQuotas, Automatic
    }

    /**
     * Callbacks for every variant except UnfairQuotas. The click handlers read the actions field
     * only when a button is tapped, so setActions may be called after construction as long as it
     * happens before a tap.
     */
    public interface CoachSuggestionActions {
        void onFollowCoach();
        void onQuotasGuide();
        void onConfigureTimeslots();
        void onBlockAnyway();
        void onOpenCategory();
        void onCustomRules();
        void onRemoveRules();
    }

    /**
     * Callbacks for the UnfairQuotas variant only; its two buttons never touch the
     * CoachSuggestionActions object.
     */
    public interface UnfairQuotasActions {
        void onFollowCoach();
        void onKeepQuota();
    }

    private Context context;
    private App item;
    private String childName;
    private String itemName;
    /**
     * Selects category wording instead of app wording in every message variant that checks it.
     */
    private boolean isCategory;
    private SuggestionType type;

    private View rootView;
    private Button firstButton;
    private Button secondButton;
    private TextView messageView;
    private CoachSuggestionActions actions;
    private UnfairQuotasActions unfairQuotasActions;

    /**
     * The item and its owner are dereferenced here, so neither may be null. The views are complete
     * when the constructor returns, but no callbacks are set yet.
     */
    CoachSuggestionOverlay(Context context, App item, SuggestionType type) {
        this.context = context;
        this.item = item;
        this.childName = item.getOwner().getName();
        this.itemName = item.getName();
        this.isCategory = item instanceof AppCategory;
        this.type = type;

        buildViews();
    }

    /**
     * Reached only when item is a CategoryApp whose category has an active restriction, which is
     * why the cast holds. The second button is hidden, leaving a single action.
     */
    private void showCategoryRulesSuggestion() {
        messageView.setText(buildMessage(R.string.suggestion_overlay_intro_app_is_in_category,
                itemName, ((CategoryApp)item).getCategory().getName()));
        firstButton.setText(context.getString(R.string.suggestion_overlay_category_rules_button));
        secondButton.setVisibility(View.GONE);
        firstButton.setOnClickListener(view -> onOpenCategoryClick(view));
        AnalyticsTracker.logMessage("[Pop-up] Coach Suggestion Set rules on category");
    }

    private void showRemoveRulesSuggestion() {
        if (isCategory) {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_category_not_used,
                    childName, itemName));
        } else {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_app_not_used,
                    childName, itemName));
        }
        firstButton.setText(context.getString(R.string.suggestion_overlay_remove_rules_button));
        secondButton.setText(context.getString(R.string.suggestion_overlay_custom_rules_button));
        firstButton.setOnClickListener(view -> onRemoveRulesClick(view));
        secondButton.setOnClickListener(view -> onCustomRulesClick(view));
    }

    /**
     * Uses the same intro text as the remove-rules variant, but is chosen when no quota with days
     * is set, so it offers timeslots and the quota guide instead of removal.
     */
    private void showFairUsageSuggestion() {
        if (isCategory) {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_category_not_used,
                    childName, itemName));
        } else {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_app_not_used,
                    childName, itemName));
        }
        firstButton.setText(context.getString(R.string.suggestion_overlay_configure_timeslots_button));
        secondButton.setText(context.getString(R.string.suggestion_overlay_quotas_guide_button));
        firstButton.setOnClickListener(view -> onConfigureTimeslotsClick(view));
        secondButton.setOnClickListener(view -> onQuotasGuideClick(view));
        AnalyticsTracker.logMessage("[Pop-up] Coach Suggestion Usage is fair no rules needed");
    }

    private void showOverusedSuggestion() {
        if (isCategory) {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_category_overused,
                    childName, itemName));
        } else {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_app_overused,
                    childName, itemName));
        }
        firstButton.setText(context.getString(R.string.suggestion_overlay_follow_coach_button));
        secondButton.setText(context.getString(R.string.suggestion_overlay_custom_rules_button));
        firstButton.setOnClickListener(view -> onOverusedFollowCoachClick(view));
        secondButton.setOnClickListener(view -> onOverusedPersonaliseClick(view));
        AnalyticsTracker.logMessage("[Pop-up] Coach Suggestion App or Cat overused");
    }

    private void showUnfairBlockSuggestion() {
        if (isCategory) {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_block_category_not_used,
                    childName, itemName));
        } else {
            messageView.setText(buildMessage(R.string.suggestion_overlay_intro_block_app_not_used,
                    childName, itemName));
        }
        firstButton.setText(context.getString(R.string.suggestion_overlay_follow_coach_button));
        secondButton.setText(context.getString(R.string.suggestion_overlay_block_anyway_button));
        firstButton.setOnClickListener(view -> onUnfairBlockFollowCoachClick(view));
        secondButton.setOnClickListener(view -> onBlockAnywayClick(view));
        AnalyticsTracker.logMessage("[Pop-up] Coach Suggestion Block App or Cat unused");
    }

    private void showUnfairQuotasSuggestion() {
        // The owner's gender value is used directly as an index into the gender string array, so
        // it must lie within that array's bounds.
        String gender = context.getResources().getStringArray(R.array.gender_array)[item.getOwner().getGender()];

        // Uses plain getString rather than buildMessage, so this message carries no bold spans.
        messageView.setText(context.getString(R.string.suggestion_overlay_intro_rules_are_severe,
                gender.toLowerCase(), childName));
        firstButton.setText(context.getString(R.string.suggestion_overlay_follow_coach_button));
        secondButton.setText(context.getString(R.string.suggestion_overlay_keep_quota_button));
        firstButton.setOnClickListener(view -> onUnfairRulesFollowCoachClick(view));
        secondButton.setOnClickListener(view -> onKeepQuotaClick(view));
        AnalyticsTracker.logMessage("[Pop-up] Coach Suggestion unfair quotas set");
    }

    /**
     * The tests run in a fixed order and the first match wins. For Automatic, a CategoryApp with a
     * restricted category shows the category-rules variant even when it is overused, because that
     * test comes before the limits test. An item within limits with quota enabled and, say, 3
     * quota days gets remove-rules; with quota off or zero days it gets fair-usage. An item
     * outside its limits gets the overused variant plus the table.
     */
    private void buildViews() {
        // Inflated with no parent, so the layout's root params are dropped and whoever adds the
        // view must supply its own, as RulesFragment does with MATCH_PARENT.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.overlay_coach_rule_suggestion, null);

        firstButton = rootView.findViewById(R.id.overlay_coach_suggestion_first_button);
        secondButton = rootView.findViewById(R.id.overlay_coach_suggestion_second_button);
        messageView = rootView.findViewById(R.id.suggestion_overlay_message_textView);

        if (type == SuggestionType.UnfairBlock) {
            showUnfairBlockSuggestion();
        }
        else if (type == SuggestionType.UnfairQuotas) {
            showUnfairQuotasSuggestion();
            fillUsageTable();
        }
        else if (item instanceof CategoryApp && ((CategoryApp)item).getCategory().hasActiveRestriction()) {
            showCategoryRulesSuggestion();
        }
        else if (item.isWithinLimits()){
            if (item.isQuotaEnabled() && item.getQuotaDays() != 0) {
                showRemoveRulesSuggestion();
            } else  {
                showFairUsageSuggestion();
            }
        } else {
            showOverusedSuggestion();
            fillUsageTable();
        }
    }

    private void fillUsageTable() {
        // The table container is made visible only on this path; other variants leave it as the
        // layout declares it.
        rootView.findViewById(R.id.suggestion_overlay_table_container).setVisibility(View.VISIBLE);

        // buildQuotas must return at least seven entries, since indexes 0 through 6 are read, and
        // each minutes value is shown through formatDuration.
        List<Quota> quotas = item.buildQuotas();
        // entries 1..6 fill day1..day6, entry 0 fills day7
        ((TextView)rootView.findViewById(R.id.suggestion_table_day1_duration)).setText(formatDuration(quotas.get(1).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day2_duration)).setText(formatDuration(quotas.get(2).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day3_duration)).setText(formatDuration(quotas.get(3).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day4_duration)).setText(formatDuration(quotas.get(4).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day5_duration)).setText(formatDuration(quotas.get(5).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day6_duration)).setText(formatDuration(quotas.get(6).getMinutes()));
        ((TextView)rootView.findViewById(R.id.suggestion_table_day7_duration)).setText(formatDuration(quotas.get(0).getMinutes()));
    }

    /**
     * Formats the string with the arguments, then bolds the first occurrence of each argument in
     * the result. Every argument must appear in the formatted text: a missing one makes indexOf
     * return -1, and setSpan rejects a negative start. If an argument's text also occurs earlier
     * in the template, that earlier occurrence is bolded instead.
     */
    private SpannableString buildMessage(int stringId, String... boldStrings) {
        final Typeface boldTypeface = FontCache.loadTypeface(context, "Bold");
        SpannableString message = SpannableString.valueOf(context.getString(stringId, boldStrings));

        for (String boldString: boldStrings) {
            int start = message.toString().indexOf(boldString);
            int end = start + boldString.length();
            // The span runs from start up to but not including end, covering exactly the
            // argument's characters.
            message.setSpan(new StyledTypefaceSpan("", boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return message;
    }

    /**
     * Splits whole minutes into hours and remainder. For example, 150 gives 2 and 30 and uses the
     * hours-and-minutes string, while 120 gives 2 and 0 and uses the hours-only string.
     */
    private String formatDuration(int duration) {
        int hours = duration/60;
        int mins = duration%60;

        if (mins == 0) {
            return context.getString(R.string.fragment_time_management_hours_only, hours);
        } else {
            return context.getString(R.string.fragment_time_management_hours_and_mins, hours, mins);
        }
    }

    private void onOpenCategoryClick(View view) {
        actions.onOpenCategory();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion App in Category Open Category");
    }

    /**
     * Unlike most handlers, the remove-rules and custom-rules clicks log no analytics message.
     */
    private void onRemoveRulesClick(View view) {
        actions.onRemoveRules();
    }

    private void onCustomRulesClick(View view) {
        actions.onCustomRules();
    }

    private void onConfigureTimeslotsClick(View view) {
        actions.onConfigureTimeslots();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Fair Usage Set Timeslots");
    }

    private void onQuotasGuideClick(View view) {
        actions.onQuotasGuide();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Faire Usage Guide Me");
    }

    private void onOverusedFollowCoachClick(View view) {
        actions.onFollowCoach();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Overused Follow Coach");
    }

    /**
     * The overused variant's second button reaches the same onCustomRules callback as the
     * remove-rules variant's custom-rules button, but logs its own message.
     */
    private void onOverusedPersonaliseClick(View view) {
        actions.onCustomRules();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Overused Personalise Rules");
    }

    private void onBlockAnywayClick(View view) {
        actions.onBlockAnyway();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Unfair Block Block Anyway");
    }

    private void onUnfairBlockFollowCoachClick(View view) {
        actions.onFollowCoach();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Unfair Block Follow Coach");
    }

    /**
     * These two handlers use unfairQuotasActions, which must be set through
     * setUnfairQuotasActions; setActions does not supply them.
     */
    private void onUnfairRulesFollowCoachClick(View view) {
        unfairQuotasActions.onFollowCoach();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Unfair Rules Follow Coach");
    }

    private void onKeepQuotaClick(View view) {
        unfairQuotasActions.onKeepQuota();
        AnalyticsTracker.logMessage("[Action] Coach Suggestion Unfair Rules Keep Quota");
    }

    /**
     * Returns the single view inflated in the constructor; it has no parent until the caller adds
     * it.
     */
    public View getView() {
        return rootView;
    }

    /**
     * Returns this so the setter can be chained before getView, as RulesFragment does.
     */
    public CoachSuggestionOverlay setActions(CoachSuggestionActions coachSuggestionActions) {
        actions = coachSuggestionActions;
        return this;
    }

    public CoachSuggestionOverlay setUnfairQuotasActions(UnfairQuotasActions unfairQuotasActions) {
        this.unfairQuotasActions = unfairQuotasActions;
        return this;
    }
}
