/*
 * Base activity that lets the user pick a child's picture from the gallery or the camera, crop it
 * square, and copy it into private app storage. It also offers a Google Play services hint picker
 * for a phone number or account. showPhotoDialog records the child and listener and offers both
 * sources. Each step asks for any missing permission, and onRequestPermissionsResult re-enters the
 * same step once it is granted. Picker and camera results both go through startCrop; the crop
 * result goes to onCropResult, and then saveChildPicture copies the file and notifies both
 * listeners. choosingPicture, the camera uri and the child survive a saved instance state.
 */
package app.styleable;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garvivel.remote.parental.R;
import com.yalantis.ucrop.UCrop;

import app.apps.ChildRules;
import app.dialog2.PopupDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PhotoPickerActivity extends AppCompatActivity {

    /**
     * Receives the id of the credential the user chose in the hint picker.
     */
    public interface CredentialListener {
        public void onCredentialRetrieved(String credentialId);
    }

    private CredentialListener credentialCallback;

    public interface UriListener {
        public void onUriReady(Uri uri);
    }

    /**
     * Replaced on each showPhotoDialog call; secondaryCallback is set by setUriListener. Both
     * receive the same cropped uri.
     */
    private UriListener primaryCallback;
    private UriListener secondaryCallback;

    /**
     * Set before the camera starts so that the RESULT_CAPTURE_IMAGE result can find the photo;
     * kept across instance state.
     */
    private Uri takenPictureUri;
    private Uri croppedUri;

    /**
     * Creates JPEG_<yyyyMMdd_HHmmss>_<unique>.jpg in the app's external Pictures directory.
     * createTempFile adds the unique part, so two calls within the same second still get different
     * files. Returns null on failure, which takePicture reports with a toast.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        }
        catch (IOException ignored) {
        }
        return image;
    }

    /**
     * Shown when the crop screen returns UCrop.RESULT_ERROR.
     */
    private void showGenericError(Intent data) {
        Toast.makeText(this, R.string.dialog_error_generic_text1, Toast.LENGTH_SHORT).show();
    }

    /**
     * croppedUri is kept in a field because saveChildPicture may stop to ask for write permission
     * and is retried later from onRequestPermissionsResult with this same uri.
     */
    private void onCropResult(Intent result) {
        croppedUri = UCrop.getOutput(result);
        if (croppedUri != null) {
            saveChildPicture();
            AnalyticsTracker.logMessage("[Action] Child picture chosen");
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickFromGallery() {
        // Without read permission, this only requests it and returns; a grant calls this method
        // again through onRequestPermissionsResult.
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_ASK_PERMISSION_GALLERY);
        } else {
            Intent pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as a
            // stream, and the chooser lets the user pick the source app.
            startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.label_select_picture)), RESULT_PICKER);
            choosingPicture = true;
        }
    }

    private void saveChildPicture() {
        final int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_ASK_PERMISSION_SAVE);
        } else {
            // Only file uris are copied, because copyFile opens croppedUri.getPath() as a local
            // file; startCrop builds the crop destination with Uri.fromFile.
            if (croppedUri != null && croppedUri.getScheme().equals("file")) {

                try {
                    copyFile(croppedUri);

                    // Listeners are told only after the copy succeeds. An exception from copyFile
                    // or from a listener shows the unexpected-error toast instead.
                    if (primaryCallback != null) {
                        primaryCallback.onUriReady(croppedUri);
                    }
                    if (secondaryCallback != null) {
                        secondaryCallback.onUriReady(croppedUri);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, getString( R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Set by showPhotoDialog or restored from instance state. startCrop refuses to crop without
     * it, and copyFile takes the destination name from it.
     */
    private ChildRules child;

    /**
     * Copies the whole cropped file, from position 0 for its full size, into the private
     * childPictures directory under the child's picture file name, then asks the child to reload
     * its picture. FileOutputStream truncates an existing file, so a new picture for the same file
     * name replaces the old one.
     */
    private void copyFile(Uri croppedUri) throws IOException {
        final ContextWrapper cw = new ContextWrapper(this);
        final File directory = cw.getDir("childPictures", Context.MODE_PRIVATE);
        final String filename = child.getPictureFileName();
        final File imageFile = new File(directory, filename);
        final FileInputStream inStream = new FileInputStream(new File(croppedUri.getPath()));
        final FileOutputStream outStream = new FileOutputStream(imageFile);
        final FileChannel inChannel = inStream.getChannel();
        final FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();

        child.loadPicture(this);
    }

    /**
     * The crop output is <id>.jpg in the cache directory, so repeated crops for one child
     * reuse the same file. The 1:1 ratio forces a square picture. choosingPicture is set before
     * launch so BaseHomeActivity.onResumeFragments() skips its launch handling on return.
     */
    private void startCrop(Uri selectedUri) {
        if (child == null) {
            Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }
        final String destinationFileName = (child.getId() + ".jpg");
        UCrop ucrop = UCrop.of(selectedUri,
                Uri.fromFile(new File(getCacheDir(), destinationFileName)))
                .withAspectRatio(1, 1);
        final UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.remote_secondary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.remote_tertiary));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(this, R.color.remote_primary));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.remote_tertiary));
        ucrop.withOptions(options);
        choosingPicture = true;
        ucrop.start(this);
    }

    /**
     * Needs two permissions in turn: camera first, then write storage. Each missing one triggers a
     * request and ends the call, and a grant restarts the whole method, so both checks run again.
     */
    private void takePicture() {
        final int buildVersion = Build.VERSION.SDK_INT;
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.CAMERA, REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO);
        } else {

            int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO_STORAGE);
            } else {
                File imagePath = createImageFile();
                if (imagePath != null) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // From Android N on, passing a file uri to another app is refused, so a
                    // FileProvider content uri under <package>.provider is used; older versions
                    // pass the file uri directly.
                    if (buildVersion >= Build.VERSION_CODES.N) {
                        takenPictureUri = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName() + ".provider", imagePath);
                    }
                    else {
                        takenPictureUri = Uri.fromFile(imagePath);
                    }
                    // The camera writes the photo to this uri, so the crop step starts from
                    // takenPictureUri rather than from the result intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, takenPictureUri);
                    try {
                        startActivityForResult(cameraIntent, RESULT_CAPTURE_IMAGE);
                        // Set only after a successful launch; when no camera app is found, a toast
                        // is shown and the flag is left unchanged.
                        choosingPicture = true;
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(this, getString(R.string.toast_picture_activity_not_found), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.toast_picture_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Read and cleared by BaseHomeActivity.onResumeFragments. Set whenever a picker, camera or
     * crop screen is launched, so the return to this activity skips the launch handling.
     */
    protected boolean choosingPicture = false;

    /**
     * Permission request codes. onRequestPermissionsResult maps the gallery code to
     * pickFromGallery, the save code to saveChildPicture, and both take-photo codes to
     * takePicture.
     */
    protected static final int REQUEST_CODE_ASK_PERMISSION_GALLERY = 101;
    protected static final int REQUEST_CODE_ASK_PERMISSION_SAVE = 102;
    protected static final int REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO = 103;
    protected static final int REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO_STORAGE = 105;

    /**
     * Activity request codes. They share one if-chain in onActivityResult with UCrop.REQUEST_CROP,
     * so they must differ from it and from each other.
     */
    protected static final int RESULT_PICKER = 1;
    protected static final int RESULT_CAPTURE_IMAGE = 2;

    protected static final int RESULT_CREDENTIAL_HINT = 3;

    /**
     * Replaces any earlier child and primary listener, so only the latest dialog's listener is
     * told. The popup's confirm action opens the gallery and its secondary action opens the
     * camera.
     */
    public void showPhotoDialog(final ChildRules child, UriListener listener) {
        this.primaryCallback = listener;
        this.child = child;
        final PopupDialogFragment dialog = PopupDialogFragment.newInstance(35, null);
        dialog.setOnConfirmListener(this::pickFromGallery);
        dialog.setOnSecondaryListener(this::takePicture);
        dialog.show(getSupportFragmentManager(), null);
    }

    private GoogleApiClient credentialClient;

    /**
     * buildCredentialClient must have been called first, because this dereferences
     * credentialClient. While the client is connecting, this returns without showing the picker,
     * yet the listener has already been replaced. The picker offers phone numbers and Google
     * accounts with a cancel button, and a failed send is ignored.
     */
    public void requestCredentialHint(final CredentialListener credentialListener) {
        this.credentialCallback = credentialListener;
        if (credentialClient.isConnecting()) {
            return;
        }

        final HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .build())
                .setPhoneNumberIdentifierSupported(true)
                .setAccountTypes("https://accounts.google.com")
                .build();
        final PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(credentialClient, hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(), RESULT_CREDENTIAL_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException ignored) {
        }
    }

    /**
     * Builds the client only once, so later calls keep the first one; it is built here, not
     * connected.
     */
    public void buildCredentialClient() {
        if (credentialClient != null) {
            return;
        }

        credentialClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build()
        ;
    }

    /**
     * Asks for a single permission; the answer comes back in onRequestPermissionsResult with the
     * same code.
     */
    public void requestPermission(final String permission, int code) {
        ActivityCompat.requestPermissions(
                this, new String[]{permission},
                code);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public PhotoPickerActivity setUriListener(UriListener listener) {
        this.secondaryCallback = listener;
        return this;
    }

    /**
     * Lets callers mark an external screen they launched, so the next resume skips
     * BaseHomeActivity's launch handling.
     */
    public void setChoosingPicture() {
        choosingPicture = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Result codes other than RESULT_OK and UCrop.RESULT_ERROR are dropped without reaching super. data is
        // assumed non-null for picker, crop and credential results.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_PICKER) {
                if (data.getData() != null) {
                    startCrop(data.getData());
                } else {
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (requestCode == UCrop.REQUEST_CROP) {
                    onCropResult(data);
                } else if (requestCode == RESULT_CAPTURE_IMAGE) {
                    if (takenPictureUri != null) {
                        // Uses the uri stored before the camera launched, which
                        // onRestoreInstanceState brings back if the activity was recreated in the
                        // meantime.
                        startCrop(takenPictureUri);
                    } else {
                        Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                    }
                } else if (requestCode == RESULT_CREDENTIAL_HINT) {
                    // The chosen credential arrives as a parcelable extra under this key; its id
                    // goes to the listener stored by requestCredentialHint.
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    credentialCallback.onCredentialRetrieved(credential.getId());
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            showGenericError(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION_GALLERY:
                // An empty grantResults means the request was interrupted; like a denial, it leads
                // to no retry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSION_SAVE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveChildPicture();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO_STORAGE:
            // Both take-photo codes restart takePicture, which checks the camera and storage
            // permissions again in that order.
            case REQUEST_CODE_ASK_PERMISSION_TAKE_PHOTO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is missing.
        choosingPicture = savedInstanceState.getBoolean("ChoosingPictureBool");
        if (savedInstanceState.containsKey("TakenPictureUri")) {
            takenPictureUri = Uri.parse(savedInstanceState.getString("TakenPictureUri"));
        }
        if (savedInstanceState.containsKey("ChildObject")) {
            // ChildRules is stored as a Serializable, so it must stay serializable for this round
            // trip.
            child = (ChildRules) savedInstanceState.getSerializable("ChildObject");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that after recreation a camera or crop result still reaches startCrop, and the
        // next resume still skips launch handling.
        outState.putBoolean("ChoosingPictureBool", choosingPicture);
        if (takenPictureUri != null) {
            outState.putString("TakenPictureUri", takenPictureUri.toString());
        }
        if (child != null) {
            outState.putSerializable("ChildObject", child);
        }
    }
}
