package app.parse;

import android.content.Context;
import android.os.AsyncTask;

import com.garvivel.remote.parental.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.ChildRules;
import app.device.App;
import app.device.AppCategory;
import app.device.CategoryApp;
import app.device.Platform;
import app.quota.Quota;
import app.text.DateTimeUtils;

/**
 * Parses the per-platform app-list JSON into the given ChildRules on a background task, filling
 * its category groups and its app and service-app maps, then notifies the listener.
 */
public class AppListLoader
{
  private String json;
  private ChildRules profile;
  private LoadListener listener;
  private Context context;

  private CategoryApp parseApp(JSONObject json) throws JSONException
  {
    return (CategoryApp) fillEntity(json, new CategoryApp());
  }

  private AppCategory parseCategory(JSONObject json) throws JSONException
  {
    return (AppCategory) fillEntity(json, new AppCategory());
  }

  /**
   * Builds the Android group: a phone and SMS category first, then the server categories, then an
   * "other" category for uncategorized apps.
   */
  private void loadAndroid(final JSONObject json) throws JSONException
  {
    boolean hasNoData = true;
    final AppCategory alwaysAllowed = new AppCategory();
    alwaysAllowed.setLabel(context.getString(R.string.app_management_cat_phone_sms));
    alwaysAllowed.setOwner(profile);
    alwaysAllowed.setLimitsEnabled(false);
    alwaysAllowed.setBlockingEnabled(false);
    alwaysAllowed.stopTracking();
    alwaysAllowed.setPlatform(Platform.Android);

    if (json.has("phone")) {
      CategoryApp phoneApp = parseServiceApp(json.getJSONObject("phone"), Platform.Phone);
      phoneApp.setOwner(profile);
      phoneApp.setCategory(alwaysAllowed);
      alwaysAllowed.getApps().add(phoneApp);
      hasNoData = false;
    }

    if (json.has("sms")) {
      CategoryApp smsApp = parseServiceApp(json.getJSONObject("sms"), Platform.SMS);
      smsApp.setOwner(profile);
      smsApp.setCategory(alwaysAllowed);
      alwaysAllowed.getApps().add(smsApp);
      hasNoData = false;
    }

    List<AppCategory> categories = new ArrayList<AppCategory>();
    // With neither phone nor SMS present, the profile is set not visible and the phone/SMS category
    // is left out of the group.
    if (alwaysAllowed.getApps().isEmpty()) {
      profile.setVisible(false);
    } else {
      categories.add(alwaysAllowed);
    }

    if (json.has("categories")) {
      JSONArray jsonCategories = json.getJSONArray("categories");

      categories.addAll(parseCategories(jsonCategories, Platform.Android));
      for (AppCategory current : categories) {
        if (! current.getApps().isEmpty()) {
          hasNoData = false;
          break;
        }
      }
    }

    if (json.has("uncategorized")) {
      JSONArray appsJson = json.getJSONArray("uncategorized");
      if (appsJson.length() > 0) {
        hasNoData = false;
      }

      final AppCategory category = new AppCategory();
      category.setPlatform(Platform.Android);
      category.setLabel(context.getString(R.string.category_other));
      category.setOwner(profile);
      category.setApps(parseApps(category, appsJson, Platform.Android));
      category.setLimitsEnabled(false);
      category.setBlockingEnabled(false);
      categories.add(category);
      profile.addCategory(category);
    }

    // When no phone, SMS, categorised or uncategorised app was found, nothing is put under
    // Platform.Android. Categories already passed to addCategory stay registered.
    if (hasNoData) {
      return;
    }

    profile.getCategoriesByPlatform().put(Platform.Android, categories);
  }

  /**
   * Only the names "phone" and "store" get a localised label, and other service apps keep the JSON
   * name. Service apps go into the service-app map keyed by package name, not into the app map.
   */
  private CategoryApp parseServiceApp(final JSONObject json, final Platform platform) throws JSONException
  {
    final CategoryApp app = parseApp(json);
    if (app.getName().contentEquals("phone")) {
      app.setLabel(context.getString(R.string.service_phone));
    } else if (app.getName().contentEquals("store")) {
      app.setLabel(context.getString(R.string.service_store));
    }

    app.setIncluded(true).setPlatform(platform);
    app.stopTracking();
    profile.getServiceApps().put(app.getPackageName(), app);

    return app;
  }

  private List<AppCategory> parseCategories(final JSONArray json, final Platform platform) throws JSONException
  {
    final List<AppCategory> allCategories = new ArrayList<AppCategory>();
    final int length = json.length();
    for (int i = 0; i < length; i++) {
      JSONObject jsonCat = json.getJSONObject(i);
      AppCategory category = parseCategory(jsonCat);
      // The label comes from the category name, not from a localised string.
      category.setLabel(category.getName());
      category.setPlatform(platform);

      if (jsonCat.has("apps")) {
        category.setApps(parseApps(category, jsonCat.getJSONArray("apps"), platform));
      }

      allCategories.add(category);
      profile.addCategory(category);
    }

    return allCategories;
  }

  /**
   * The TreeSet orders the apps and keeps only one of any that compare equal. Every parsed app is
   * still put in the profile's app map, where a later entry with the same package name replaces an
   * earlier one.
   */
  private List<CategoryApp> parseApps(final AppCategory category, final JSONArray json, final Platform platform) throws JSONException
  {
    final Set<CategoryApp> apps = new TreeSet<CategoryApp>();
    final int length = json.length();
    for (int i = 0; i < length; i++) {
      JSONObject jsonApp = json.getJSONObject(i);
      CategoryApp app = parseApp(jsonApp);
      app.setPlatform(platform);
      app.setCategory(category);

      apps.add(app);
      profile.getApps().put(app.getPackageName(), app);
    }

    return new ArrayList<CategoryApp>(apps);
  }

  /**
   * A missing or empty "apps" array adds nothing. Otherwise all desktop apps go into a single
   * category under Platform.Windows.
   */
  private void loadDesktop(final JSONObject json) throws JSONException
  {
    if (json.has("apps")) {
      final JSONArray apps = json.getJSONArray("apps");
      if (apps.length() == 0) {
        return;
      }

      final AppCategory category = new AppCategory();
      category.setPlatform(Platform.Windows);
      category.setLabel(context.getString(R.string.category_all));
      category.setOwner(profile);
      category.setApps(parseApps(category, apps, Platform.Windows));
      category.setLimitsEnabled(false);
      category.setBlockingEnabled(false);

      final List<AppCategory> categories = new ArrayList<AppCategory>();
      categories.add(category);

      profile.addCategory(category);
      profile.getCategoriesByPlatform().put(Platform.Windows, categories);
    }
  }

  /**
   * Builds the iOS group from an optional internet entry, the named categories and an "other"
   * category. The group is stored only when at least one category was built.
   */
  private void loadIos(final JSONObject json) throws JSONException
  {
    final List<AppCategory> categories = new ArrayList<AppCategory>();

    if (json.has("internet")) {
      JSONObject internetJson = json.getJSONObject("internet");

      AppCategory internetCategory = new AppCategory();
      internetCategory.setPlatform(Platform.iOS);
      internetCategory.setLabel(context.getString(R.string.category_internet));
      internetCategory.setOwner(profile);
      internetCategory.setLimitsEnabled(false);
      internetCategory.setBlockingEnabled(false);
      internetCategory.stopTracking();
      // This is the fixed key under which the internet category is put in the categories map.
      internetCategory.setPackageName("remote-garvivel-ios-internet");

      profile.getCategories().put(internetCategory.getPackageName(), internetCategory);

      CategoryApp internetApp = new CategoryApp();
      internetApp.setPackageName(internetJson.getString("id"));
      internetApp.setCategory(internetCategory);
      internetApp.setPlatform(Platform.iOS);
      internetApp.setLabel(context.getString(R.string.application_internet_connection));
      internetApp.setOwner(profile);
      // The internet app is the only iOS entry with limits enabled.
      internetApp.setLimitsEnabled(true);
      internetApp.setBlockingEnabled(false);
      internetApp.stopTracking();

      profile.getApps().put(internetApp.getPackageName(), internetApp);

      // Unlike in fillEntity, a missing "time_ranges_enabled" here means false rather than an
      // exception.
      boolean timeRangesEnabled = internetJson.has("time_ranges_enabled") && internetJson.getBoolean("time_ranges_enabled");
      JSONArray timeRanges = null;
      if (internetJson.has("time_ranges")
          && ! internetJson.isNull("time_ranges")) {
        timeRanges = internetJson.getJSONArray("time_ranges");
      } else {
        timeRanges = new JSONArray();
      }

      internetApp
        .setTimeRangesEnabled(timeRangesEnabled)
        .setTimeRangesFromJson(timeRanges);

      internetCategory.getApps().add(internetApp);
      categories.add(internetCategory);
    }

    if (json.has("categories")) {
      JSONArray categoriesJson = json.getJSONArray("categories");
      for (int i = 0; i < categoriesJson.length(); i++) {
        JSONObject catJson = categoriesJson.getJSONObject(i);
        AppCategory category = new AppCategory();
        category.setPlatform(Platform.iOS);
        category.setOwner(profile);

        category.setLabel(catJson.getString("name"));
        category.setLimitsEnabled(false);
        // A category whose name the profile does not allow is blocked, and each of its apps copies
        // that state.
        category.setBlocked(!profile.isRatingAllowed(category.getName()));

        if (catJson.has("apps")) {
          final Set<CategoryApp> apps = new TreeSet<CategoryApp>();
          JSONArray appsJson = catJson.getJSONArray("apps");
          for (int j = 0; j < appsJson.length(); j++) {
            JSONObject appJson = appsJson.getJSONObject(j);
            CategoryApp app = new CategoryApp();
            app.setLabel(appJson.getString("name"));
            app.setIconUrl(appJson.getString("icon"));
            app.setPackageName(appJson.getString("id"));
            app.setOwner(profile);
            app.setPlatform(Platform.iOS);
            app.setLimitsEnabled(false);
            app.setBlockingEnabled(false);

            app.setBlocked(category.isBlocked());
            app.setCategory(category);
            apps.add(app);
            profile.getApps().put(app.getPackageName(), app);
          }

          category.setApps(new ArrayList<CategoryApp>(apps));
          // Only categories with an "apps" key are put in the categories map, under "ios-" plus the
          // name, while the others still join the group.
          profile.getCategories().put("ios-" + category.getName(), category);
        }

        categories.add(category);
      }
    }

    // Uncategorized iOS apps are added only to the "other" category, so they are not put in the
    // profile's app map and get no platform. An empty array adds no category.
    if (json.has("uncategorized")) {
      JSONArray uncategorized = json.getJSONArray("uncategorized");
      if (uncategorized.length() > 0) {
        AppCategory otherCategory = new AppCategory();
        otherCategory.setPlatform(Platform.iOS);
        otherCategory.setLabel(context.getString(R.string.category_other));
        otherCategory.setOwner(profile);
        otherCategory.setLimitsEnabled(false);
        otherCategory.setBlockingEnabled(false);

        for (int j = 0; j < uncategorized.length(); j++) {
          JSONObject appObj = uncategorized.getJSONObject(j);
          CategoryApp app = new CategoryApp();
          app.setLabel(appObj.getString("name"));
          app.setIconUrl(appObj.getString("icon"));
          app.setPackageName(appObj.getString("id"));
          app.setLimitsEnabled(false);
          app.setBlockingEnabled(false);
          app.setCategory(otherCategory);
          app.setOwner(profile);
          otherCategory.getApps().add(app);
        }

        categories.add(otherCategory);
      }
    }

    if (!categories.isEmpty()) {
      profile.getCategoriesByPlatform().put(Platform.iOS, categories);
    }
  }

  /**
   * Each platform section is optional. A JSONException in one aborts the later ones, because it
   * propagates up to the background task.
   */
  private void loadPlatforms(final JSONObject result) throws JSONException
  {
    if (result.has("android")) {
      loadAndroid(result.getJSONObject("android"));
    }

    if (result.has("desktop")) {
      loadDesktop(result.getJSONObject("desktop"));
    }

    if (result.has("ios")) {
      loadIos(result.getJSONObject("ios"));
    }
  }

  /**
   * Turns a quota array into one Quota per element, with no length check, and an empty array
   * yields seven zero quotas. Each non-zero value adds one to the entity's current quotaDays, so
   * [0, 30, 0, 45] gives four quotas and raises quotaDays by 2.
   */
  private ArrayList<Quota> parseSchedule(final JSONArray json, final App entity) throws JSONException
  {
    final ArrayList<Quota> quotas = new ArrayList<Quota>();
    if (json.length() == 0) {
      for (int i = 0; i < 7; i++) {
        Quota quota = new Quota();
        quota.setMinutes(0);
        quotas.add(quota);
      }
    } else {
      for (int i = 0; i < json.length(); i++) {
        Quota quota = new Quota();
        int value = json.getInt(i);
        quota.setMinutes(value);
        if (value != 0) {
          entity.setQuotaDays(entity.getQuotaDays() + 1);
        }
        quotas.add(quota);
      }
    }

    return quotas;
  }

  /**
   * Copies the shared fields onto an app or category. "id", "name", "blocked", "quotas_enabled"
   * and "time_ranges_enabled" are required, and a missing one throws JSONException. A missing or
   * null "icon" becomes "", and missing or null "quotas" or "time_ranges" become empty arrays.
   */
  private App fillEntity(final JSONObject json, final App entity) throws JSONException
  {
    String id = json.getString("id");
    String name = json.getString("name");
    String icon = "";

    if (json.has("icon") && !json.isNull("icon")) {
      icon = json.getString("icon");
    }

    boolean blocked = json.getBoolean("blocked");
    boolean quotasEnabled = json.getBoolean("quotas_enabled");
    boolean timeRangesEnabled = json.getBoolean("time_ranges_enabled");
    JSONArray quotas = null;
    JSONArray timeRanges = null;

    if (json.has("quotas") && !json.isNull("quotas")) {
      quotas = json.getJSONArray("quotas");
    } else {
      quotas = new JSONArray();
    }

    if (json.has("time_ranges") && ! json.isNull("time_ranges")) {
      timeRanges = json.getJSONArray("time_ranges");
    } else {
      timeRanges = new JSONArray();
    }

    entity
      .setPackageName(id)
      .setLabel(name)
      .setOwner(profile)
      .setIconUrl(icon)
      .setQuotaEnabled(quotasEnabled)
      .setTimeRangesEnabled(timeRangesEnabled)
      .setTimeRangesFromJson(timeRanges)
      .setQuotas(parseSchedule(quotas, entity))
      .setBlocked(blocked);

    // Only categories carry a key.
    if (json.has("category") && entity instanceof AppCategory) {
      String category = json.getString("category");
      ((AppCategory) entity).setKey(category);
    }

    if (json.has("modification_date")) {
      String modifDate = json.getString("modification_date");
      Date date = DateTimeUtils.parseTimestamp(modifDate);
      entity.setModificationDate(date);
    }

    return entity;
  }

  /**
   * Parses on an AsyncTask that is registered with the account before it starts. setListener must
   * have been called by the time parsing ends, since onPostExecute calls the listener without a
   * null check. A JSONException leaves the profile partly filled, and the listener is told through
   * onFailed.
   */
  public void load(final String json, final ChildRules profile, final Account account, final Context context)
  {
    this.json = json;
    this.profile = profile;
    this.context = context;

    final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      private boolean failed;

      @Override
      protected Void doInBackground(Void... params)
      {
        try {
          JSONObject result = new JSONObject(AppListLoader.this.json);
          loadPlatforms(result);
        } catch (JSONException e) {
          failed = true;
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (failed) {
          listener.onFailed();
        } else {
          listener.onLoaded();
        }
      }
    };
    account.setStatsTask(task);

    task.execute();
  }

  public void setListener(LoadListener loadListener)
  {
    this.listener = loadListener;
  }

  public interface LoadListener {
    void onLoaded();
    default void onFailed() { }
  }
}
