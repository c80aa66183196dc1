/*
 * Holds a profile's name, birth date, gender, web-filter mode, timezone, account type and store
 * rating. It converts the string forms of gender and web-filter mode into int codes and back, and
 * writes the profile as a JSON string. Birth date and gender are left out of that JSON for Shared
 * accounts, and the timezone falls back to the device default. Store ratings are ranked on a fixed
 * ladder so an app rating can be checked against the profile's limit. The picture is decoded from
 * an app-private file named after the id, downsampled, and cached in a transient field, so
 * getPicture reloads it after serialization.
 */
package app.apps;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.DateTimeUtils;

public abstract class ChildProfile implements Comparable<ChildProfile>, Serializable {
    protected String             id;
    protected String             name;
    protected Date               birthDate;
    protected int                gender, webfilterMode;
    protected TimeZone           timezone;
    protected AccountType        accountType;
    private   String             storeRating;
    /**
     * Transient, so it is not serialized; after deserialization it is null and getPicture decodes
     * the file again.
     */
    private   transient Bitmap   picture;

    protected Boolean            locked  = false;
    protected Boolean            allowed = true;
    protected Boolean            visible = true;


    /**
     * Ranks store ratings from 0 (no_app) to 4 (17+); any other string ranks 5, above 17+, and a
     * null throws NullPointerException from contentEquals.
     */
    private int ratingLevel(String rating) {
        if (rating.contentEquals("no_app")) return 0;
        else if (rating.contentEquals("4+")) return 1;
        else if (rating.contentEquals("9+")) return 2;
        else if (rating.contentEquals("12+")) return 3;
        else if (rating.contentEquals("17+")) return 4;
        return 5;
    }

    /**
     * Inverse of setWebfilterMode(String) for 1 and 2; every other code, including the 3 that
     * setter stores for unknown names and the default 0, becomes disabled.
     */
    private String webfilterModeName() {
        if (webfilterMode == 1) return "child";
        else if (webfilterMode == 2) return "teenager";
        else return "disabled";
    }

    /**
     * SimpleDateFormat uses the default time zone, not the profile's timezone field.
     */
    private String formatBirthDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(birthDate);
    }

    /**
     * Any code other than 0 is reported as female, matching setGender(String), which stores 1 for
     * every name but male.
     */
    private String genderName() {
        if (gender == 0) return "male";
        return "female";
    }


    public boolean hasPicture() {
        return picture != null;
    }

    public boolean isRatingAllowed(String appRating) {
        // Allowed when the app's level is at or below the profile's limit. Example: a 12+ limit
        // (3) allows 9+ (2) and 12+ (3) but not 17+ (4); an unrecognised app rating (5) passes
        // only when the limit is unrecognised too.
        return ratingLevel(appRating) <= ratingLevel(storeRating);
    }

    public Boolean isShared() {
        return accountType != null && accountType == AccountType.Shared;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Bitmap loadPicture(Context context) throws FileNotFoundException {
        String path;
        // getDir creates the private childPictures directory if it does not exist yet.
        path = new ContextWrapper(context).getDir("childPictures", Context.MODE_PRIVATE).getAbsolutePath();
        File pictureFile = new File(path, getPictureFileName());
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image header to learn its height, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            int outHeight;
            int scaleFactor = 1;
            try (FileInputStream stream = new FileInputStream(pictureFile)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            outHeight = options.outHeight;
            // Halves until the height fits in 512 px. Example: 2000 to 1000 to 500 gives
            // scaleFactor 4; a height of 512 or less keeps 1.
            while (outHeight > 512) {
                scaleFactor *= 2;
                outHeight /= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = scaleFactor;
            // The first stream was consumed by the header pass, so a second stream is opened for
            // the full decode.
            try (FileInputStream stream = new FileInputStream(pictureFile)) {
                picture = BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (OutOfMemoryError | IOException e) {
            // A read error and an out-of-memory decode both surface as FileNotFoundException,
            // without the original cause.
            throw new FileNotFoundException();
        }
        // Null when BitmapFactory could not decode the file; the cache field is overwritten either
        // way.
        return picture;
    }

    public ChildProfile setAllowed(Boolean allowed) {
        this.allowed = allowed;
        return this;
    }

    public void setBirthDate(String birthDate) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // DateFormat.parse accepts a leading yyyy-MM-dd and ignores what follows, so a
            // timestamp starting with a date becomes that day's midnight in the default zone; only
            // text not starting with such a date reaches parseTimestamp. Lenient parsing also
            // rolls 2015-13-01 over to 2016-01-01.
            this.birthDate = format.parse(birthDate);
        } catch (ParseException e) {
            this.birthDate = DateTimeUtils.parseTimestamp(birthDate);
        }
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGender(String gender) {
        // Only the exact string male gives 0; anything else, including Male, gives 1.
        if (gender.contentEquals("male")) this.gender = 0;
        else this.gender = 1;
    }

    public ChildProfile setStoreRating(String storeRating) {
        this.storeRating = storeRating;
        return this;
    }

    public ChildProfile setAccountType(AccountType accountType) {
        this.accountType = accountType;
        return this;
    }

    public ChildProfile setName(String name) {
        this.name = name;
        return this;
    }

    public ChildProfile setVisible(Boolean visible) {
        this.visible = visible;
        return this;
    }

    public ChildProfile setTimezone(TimeZone zone) {
        this.timezone = zone;
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setWebfilterMode(int mode) {
        this.webfilterMode = mode;
    }

    public void setWebfilterMode(String mode) {
        // Case-sensitive; unknown names, including disabled, store 3.
        if (mode.contentEquals("teenager")) this.webfilterMode = 2;
        else if (mode.contentEquals("child")) this.webfilterMode = 1;
        else this.webfilterMode = 3;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // JSONObject.put removes a key whose value is null, so a null name or store rating is
            // simply absent from the output.
            jsonObject.put("webfilter_mode", webfilterModeName());
            jsonObject.put("name", getName());
            jsonObject.put("ios_store_rating", getStoreRating());

            // isShared is false for a null account type, so such profiles do include birth date
            // and gender.
            if (!isShared()) {
                jsonObject.put("birth_date", formatBirthDate());
                jsonObject.put("gender", genderName());
            }

            // Without a set timezone the device's current default zone ID is sent, which can
            // change between calls.
            if (this.timezone != null) jsonObject.put("timezone", this.timezone.getID());
            else jsonObject.put("timezone", TimeZone.getDefault().getID());

            return jsonObject.toString();


        } catch (JSONException e) {
            // A value rejected by JSONObject yields null instead of an exception, so callers must
            // handle a null payload.
            return null;
        }
    }

    /**
     * Compare entities by name. Case is ignored.
     */
    @Override
    public int compareTo(ChildProfile entry) {
        // A null name on either side throws NullPointerException; names differing only in case
        // compare as 0, so a TreeSet keeps only one of them.
        return name.compareToIgnoreCase(entry.name);
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Shared profiles are sent without a gender (see toJson).
     */
    public boolean hasGender() {
        return !isShared();
    }

    public String getStoreRating() {
        return storeRating;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getName() {
        return name;
    }

    public Bitmap getPicture(Context context) throws FileNotFoundException {
        // Returns the cached bitmap when set; otherwise decodes from disk, which also fills the
        // cache.
        if (picture != null) return picture;
        return loadPicture(context);
    }

    public String getPictureFileName() {
        // A null id gives the file name null.jpg.
        return id + ".jpg";
    }

    public String getId() {
        return id;
    }

    public int getWebfilterMode() {
        return webfilterMode;
    }

    public Boolean getVisible() {
        return visible;
    }
}
