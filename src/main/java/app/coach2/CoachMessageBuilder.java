/*
 * Builds the content of the parental coach messages shown from a settings fragment. Each public
 * factory method is called on a base builder, creates a fresh builder through newBuilder, chains
 * private setters for the header background, icons, an optional app, message text and buttons, and
 * returns that new builder for callers to read through the getters. Four factories return null
 * when the child has no main over-limit app. Buttons either open help or the child dashboard,
 * using the parent fragment's manager when there is one, or approve or decline an over-limit app
 * and then post one of two caller callbacks to the main thread.
 */
package app.coach2;

import app.device.App;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.usage.ReportDay;

import com.garvivel.remote.parental.R;

import app.dialog.FragmentNavigator;

import app.fragment.AppSettingsFragment;

import app.text.DateTimeUtils;

import app.apps.ChildRules;

import app.account.Account;

import app.dialog.ChildNavigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.actions.WebPageFragment;

import app.quota.Quota;

public class CoachMessageBuilder
{
    /**
     * Read once from the fragment at construction and used for every string, color, drawable and
     * button this builder and its fresh builders make.
     */
    private Context          context;
    private AppSettingsFragment fragment;
    /**
     * Header background drawable id; stays 0 until a factory method sets it, and each factory
     * method here does set it.
     */
    private int              backgroundRes;
    /**
     * Main icon drawable id; stays 0 in the over-limit and overused-app messages, which set only
     * the secondary icon and the app.
     */
    private int              iconRes;
    /**
     * The constructor sets this to -1 to mean no secondary icon; getSecondaryIconDrawable returns
     * null for that value instead of loading a drawable.
     */
    private int              secondaryIconRes;
    /**
     * Only the over-limit and overused-app messages set it, each time to the child's main
     * over-limit app.
     */
    private App              app = null;
    private Account settings;

    /**
     * Filled in order by addMessage during a factory chain; each factory here adds exactly one
     * message.
     */
    private List<String> messages = new ArrayList<>();
    /**
     * Buttons in the order added; in childOverlimitMoreThan48h the OK button comes before the
     * not-now button.
     */
    private List<Button>     buttons  = new ArrayList<>();

    /**
     * Takes the context from the fragment, so the fragment needs to be attached; the field
     * defaults leave icon and background at 0 and both lists empty.
     */
    public CoachMessageBuilder(AppSettingsFragment fragment, Account settings)
    {
        this.secondaryIconRes = -1;
        this.context = fragment.getContext();
        this.fragment = fragment;
        this.settings = settings;
    }

    /**
     * Replaces the current screen with the advices web page for this account; the clicked view is
     * not read.
     */
    private void openSupportHelp(View v)
    {
        showDialog(WebPageFragment.createAdvicesPage(settings, context));
    }

    /**
     * Opens the same advices page as openSupportHelp and is used by the not-used-recently message.
     */
    private void openUsageHelp(View v)
    {
        showDialog(WebPageFragment.createAdvicesPage(settings, context));
    }

    /**
     * Uses the parent fragment's manager when this fragment is nested, the same choice showDialog
     * makes, and lets a ChildNavigator open the child's dashboard there.
     */
    private void openReportingRules(ChildRules child, View v)
    {
        FragmentManager supportFragmentManager;
        if (fragment.getParentFragment() != null )
        {
            supportFragmentManager = fragment.getParentFragment().getFragmentManager();
        }
        else
        {
            supportFragmentManager = fragment.getFragmentManager();
        }
        ChildNavigator childNavigator = new ChildNavigator(context, child, settings);
        childNavigator.openDashboard(supportFragmentManager);
    }

    /**
     * Handler for the OK button: sets default quotas on the app and flags it, then posts
     * callbacks.get(0) to the main looper so it runs after the click handling returns. The list
     * must hold at least one entry.
     */
    private static void approveOverlimit(App overlimitApp, List<Runnable> callbacks, View v)
    {
        // The clicked button is hidden before the app is changed.
        v.setVisibility(View.INVISIBLE);
        overlimitApp.applyDefaultQuotas();
        overlimitApp.setFlagged(true);
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(callbacks.get(0));
    }

    /**
     * Handler for the not-now button; it posts callbacks.get(1), so the list must hold at least
     * two entries. Only the clicked button is hidden, and the other stays visible.
     */
    private static void declineOverlimit(App overlimitApp, List<Runnable> callbacks, View v)
    {
        v.setVisibility(View.INVISIBLE);
        // Declining drops the app from its owner's over-limit list instead of applying quotas,
        // so the coach moves on to its next message.
        overlimitApp.getOwner().getOverLimitApps().remove(overlimitApp);
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(callbacks.get(1));
    }

    /**
     * Makes a centered button in this builder's context, bound to the given listener and drawn in
     * the tertiary remote color.
     */
    private Button createButton(String title, View.OnClickListener listener)
    {
        Button button = new Button(context);

        button.setOnClickListener(listener);

        button.setText(title);
        button.setTextColor(ContextCompat.getColor(context, R.color.remote_tertiary));
        button.setGravity(Gravity.CENTER);

        return button;
    }

    /**
     * Copies only the fragment and settings, so each message starts with no icons, app,
     * messages or buttons.
     */
    private CoachMessageBuilder newBuilder()
    {
        return new CoachMessageBuilder(fragment, settings);
    }

    /**
     * The parameter shadows the field: the page to show is the argument, while the fragment
     * manager comes from this.fragment, or from its parent when nested.
     */
    private void showDialog(AppSettingsFragment fragment)
    {
        FragmentManager supportFragmentManager;
        if (this.fragment.getParentFragment() != null )
        {
            supportFragmentManager = this.fragment.getParentFragment().getFragmentManager();
        }
        else
        {
            supportFragmentManager = this.fragment.getFragmentManager();
        }
        FragmentNavigator fragmentNavigator = new FragmentNavigator();
        fragmentNavigator.replaceFragment(supportFragmentManager, fragment);
    }

    /**
     * The setters are private and return this so the factory methods can chain them on the fresh
     * builder.
     */
    private CoachMessageBuilder setBackgroundRes(
        int backgroundRes)
    {
        this.backgroundRes = backgroundRes;
        return this;
    }

    private CoachMessageBuilder setIconRes(
        int iconRes)
    {
        this.iconRes = iconRes;
        return this;
    }

    private CoachMessageBuilder setApp(App app)
    {
        this.app = app;
        return this;
    }

    private CoachMessageBuilder setSecondaryIconRes(
        int secondaryIconRes)
    {
        this.secondaryIconRes = secondaryIconRes;
        return this;
    }

    private CoachMessageBuilder addButton(Button button)
    {
        buttons.add(button);
        return this;
    }

    private CoachMessageBuilder addMessage(String message)
    {
        messages.add(message);
        return this;
    }

    /**
     * Neutral header with the learning icon and the child's name in the message; no buttons.
     */
    public CoachMessageBuilder childCoached(ChildRules child)
    {
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_learning)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildCoachedForLessThan48h,
                    child.getName()
                )
            );
    }

    public CoachMessageBuilder childNoUsage(ChildRules child)
    {
        String theMessage;
        // More than one device picks the plural wording. Zero or one entry gets the singular.
        if (child.getDeviceList().size() > 1)
        {
            theMessage = context.getString(
                R.string.coach_message_ChildDoesntHaveUsage_plurial,
                child.getName()
            );
        }
        else
        {
            theMessage = context.getString(
                R.string.coach_message_ChildDoesntHaveUsage_singular,
                child.getName()
            );
        }
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_nostats)
            .addMessage(
                theMessage
            );
    }

    /**
     * Chooses singular or plural text by device count as childNoUsage does, and adds a help button
     * that opens the advices page.
     */
    public CoachMessageBuilder childNoUsageButDeviceSync(ChildRules child)
    {
        String theMessage;

        if (child.getDeviceList().size() > 1)
        {
            theMessage = context.getString(
                R.string.coach_message_ChildDoesntHaveUsageButDeviceSync_plurial,
                child.getName()
            );
        }
        else
        {
            theMessage = context.getString(
                R.string.coach_message_ChildDoesntHaveUsageButDeviceSync_singular,
                child.getName()
            );
        }
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_nosynchro)
            .addMessage(
                theMessage
            )
            .addButton(
                createButton(
                    context.getString(R.string.coach_button_consult_help), (View v) -> openSupportHelp(v)
                )
            );
    }

    /**
     * The message string takes no arguments, so the child is not named.
     */
    public CoachMessageBuilder childNoStatsAccess(ChildRules child)
    {
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_noparticipate)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildDoesntHaveStatisticsAccess
                )
            );
    }

    public CoachMessageBuilder childDigitalCoachUpdate(ChildRules child)
    {
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_update)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildHasDigitalCoachUpdate,
                    child.getName()
                )
            );
    }

    /**
     * Picks one of four strings from two flags. Example: two devices and gender 1 give the female
     * plural text; one device and gender 0 give the male singular text. Any gender value other
     * than 1 takes the male wording.
     */
    public CoachMessageBuilder childFairUsage(ChildRules child)
    {
        boolean isPlurial = child.getDeviceList().size() > 1;
        // gender value 1 selects the female wording
        boolean isFemale  = child.getGender() == 1;

        final int stringRes;

        if (isPlurial && isFemale)
        {
            stringRes = R.string.coach_message_ChildHasFairUsage_female_plurial;
        }
        else if (isFemale)
        {
            stringRes = R.string.coach_message_ChildHasFairUsage_female_singular;
        }
        else if (isPlurial)
        {
            stringRes = R.string.coach_message_ChildHasFairUsage_male_plurial;
        }
        else
        {
            stringRes = R.string.coach_message_ChildHasFairUsage_male_singular;
        }
        // Positive header with both a main and a secondary icon; it is the only factory here that
        // sets both.
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_positive)
            .setSecondaryIconRes(R.drawable.ic_coach_thumbup)
            .setIconRes(R.drawable.ic_coach_time)
            .addMessage(
                context.getString(
                    stringRes,
                    child.getName()
                )
            );
    }

    public CoachMessageBuilder childFairUsageNotUsedRecently(ChildRules child)
    {
        // With no active device, or one never seen, the child's shared date stands in for the
        // last-seen time. The resolver builds this message even when its branch is not reached,
        // before any report has given a date, so a missing date is left blank.
        App activeDevice = child.selectMainOverLimitApp();
        Date lastSeen = activeDevice == null || activeDevice.getModificationDate() == null ? child.getLastReportDate() : activeDevice.getModificationDate();
        String representableDate = lastSeen == null ? "" : DateTimeUtils.formatWeekdayName(lastSeen);
        String message = context.getString(
            R.string.coach_message_ChildHasFairUsageButNotUsedRecently,
            child.getName(),
            representableDate
        );
        // The help button opens the advices page through openUsageHelp.
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_time)
            .addMessage(
                message
            )
            .addButton(
                createButton(
                    context.getString(R.string.coach_button_consult_help),
                    (View v) -> openUsageHelp(v)
                )
            );
    }

    /**
     * Its button opens the same child's dashboard through openReportingRules.
     */
    public CoachMessageBuilder childOnlyIosDevices(ChildRules child)
    {
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_nostats)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildOnlyHasIOSDevices
                )
            )
            .addButton(
                createButton(
                    context.getString(R.string.reporting_service_rules_button),
                    (View v) -> openReportingRules(child, v)
                )
            );
    }

    /**
     * Returns null when the child has no main over-limit app; otherwise names the child and that
     * app on a negative header with no buttons. selectMainOverLimitApp is called again after the
     * check, so it must return the same app both times.
     */
    public CoachMessageBuilder childOverlimitLessThan48h(ChildRules child)
    {
        if (child.selectMainOverLimitApp() == null)
        {
            return null;
        }
        App overlimitApp = child.selectMainOverLimitApp();
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_negative)
            .setSecondaryIconRes(R.drawable.ic_coach_thumb_down)
            .setApp(overlimitApp)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildUsageIsOverlimitLessThan48h,
                    child.getName(),
                    overlimitApp.getName()
                )
            );
    }

    /**
     * Returns null when the child has no main over-limit app. Otherwise the OK button approves the
     * app through callbacks index 0 and the not-now button declines it through index 1, so
     * callbacks needs two entries.
     */
    public CoachMessageBuilder childOverlimitMoreThan48h(ChildRules child, List<Runnable> callbacks)
    {
        if (child.selectMainOverLimitApp() == null)
        {
            return null;
        }
        App overlimitApp = child.selectMainOverLimitApp();
        // Today's ReportDay gives the index used to pick today's quota from the list.
        ReportDay today = ReportDay.fromDate(new Date());
        // The message quotes a freshly built quota list, not the app's current quotas as
        // childOverlimitQuotaSet does. The list must have an entry at today's index.
        List<Quota> generatedDayDefaultQuotas = overlimitApp.buildQuotas();
        // The quota's minutes are formatted in short form and become the message's third argument.
        String formatedDurationString = DateTimeUtils.formatDurationShort(generatedDayDefaultQuotas.get(today.getIndex()).getMinutes());
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_negative)
            .setSecondaryIconRes(R.drawable.ic_coach_thumb_down)
            .setApp(overlimitApp)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildUsageIsOverlimitMoreThan48h,
                    child.getName(),
                    overlimitApp.getName(),
                    formatedDurationString
                )
            )
            .addButton(
                createButton(
                    context.getString(R.string.coach_button_ok),
                    (View v) -> approveOverlimit(overlimitApp, callbacks, v)
                )
            )
            .addButton(
                createButton(
                    context.getString(R.string.coach_button_not_now),
                    (View v) -> declineOverlimit(overlimitApp, callbacks, v)
                )
            );
    }

    /**
     * Follows the same null rule as the other over-limit messages, but the string takes the
     * duration first, then the app name, then the child's name.
     */
    public CoachMessageBuilder childOverlimitQuotaSet(ChildRules child)
    {
        if (child.selectMainOverLimitApp() == null)
        {
            return null;
        }
        App overlimitApp = child.selectMainOverLimitApp();
        ReportDay today = ReportDay.fromDate(new Date());
        List<Quota> quotas = overlimitApp.getQuotas();
        // Reads the app's current quotas, which must have an entry at today's index.
        String formatedDurationString = DateTimeUtils.formatDurationShort(quotas.get(today.getIndex()).getMinutes());
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_negative)
            .setSecondaryIconRes(R.drawable.ic_coach_thumb_down)
            .setApp(overlimitApp)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildUsageIsOverlimitMoreThan48hQuotaSet,
                    formatedDurationString,
                    overlimitApp.getName(),
                    child.getName()
                )
            );
    }

    /**
     * Names only the child; no app is attached and there are no buttons.
     */
    public CoachMessageBuilder childOverlimitPcMac(ChildRules child)
    {
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_neutral)
            .setIconRes(R.drawable.ic_coach_pcmac)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildUsageIsOverlimitOnPCMac,
                    child.getName()
                )
            );
    }

    /**
     * Returns null without a main over-limit app; otherwise formats that app's usage on
     * ReportDay.Yesterday in compact form and places it after the app name.
     */
    public CoachMessageBuilder appOverusedDecreased(ChildRules child)
    {
        if (child.selectMainOverLimitApp() == null)
        {
            return null;
        }
        App overlimitApp = child.selectMainOverLimitApp();
        String formatedDuration = DateTimeUtils.formatDurationCompact(overlimitApp.getUsageOn(ReportDay.Yesterday));
        return newBuilder()
            .setBackgroundRes(R.drawable.background_coach_message_header_negative)
            .setSecondaryIconRes(R.drawable.ic_coach_thumb_down)
            .setApp(overlimitApp)
            .addMessage(
                context.getString(
                    R.string.coach_message_ChildUsageOfAppOverusedDecreased,
                    overlimitApp.getName(),
                    formatedDuration
                )
            );
    }

    /**
     * Returns the builder's own list, not a copy, so changes a caller makes show up here.
     */
    public List<Button> getButtons()
    {
        return buttons;
    }

    public int getBackgroundRes()
    {
        return backgroundRes;
    }

    /**
     * Loads the drawable on each call; for messages that never set iconRes, the id passed is 0.
     */
    public Drawable getIconDrawable()
    {
        return ContextCompat.getDrawable(context, iconRes);
    }

    public App getApp()
    {
        return app;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    /**
     * -1 is the constructor's marker for no secondary icon.
     */
    public Drawable getSecondaryIconDrawable()
    {
        if (secondaryIconRes == -1)
        {
            return null;
        }
        else
        {
            return ContextCompat.getDrawable(context, secondaryIconRes);
        }
    }
}
