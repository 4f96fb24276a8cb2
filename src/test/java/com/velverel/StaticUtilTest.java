/*
 * Exercises StaticUtil against Robolectric's Android: permission requests answered through the
 * activity's result, the device id and the kept UUID, and small file and array helpers. ask()
 * plays the system permission screen by returning a result to the activity for the request it
 * started; a null callback or no results build the odd cases. The UUID tests switch the external
 * storage state and MediaStore's presence to show where the UUID is copied and from where it is
 * found again once the preferences are cleared.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velverel.irzclash.SANActivity;
import com.velverel.lib.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaticUtilTest {
    /**
     * Filled by the callbacks as "name ok|fail requestCode", in the order they are called.
     */
    private final List<String> answers = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the UUID is kept in; clearing it imitates the user clearing the app's
     * data.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);

    /** The game asks for permissions; the system's permission screen answers the activity with results. */
    private void ask(Activity activity, String name, int code, int... results) {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        StaticUtil.requestPermission(activity, asked, code, name == null ? null : new StaticUtil.ZbPermissionCallback() {
            public void permissionSuccess(int requestType) {
                answers.add(name + " ok " + requestType);
            }

            public void permissionFail(int requestType) {
                answers.add(name + " fail " + requestType);
            }
        });
        ShadowActivity screen = shadowOf(activity);
        // With no results given, the screen answers OK but with no data intent at all.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, results.length == 0 ? null
                : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void permissionAskedByTheGameIsAnsweredThroughTheActivity() {
        SANActivity activity = Robolectric.buildActivity(SANActivity.class).setup().get();
        ask(activity, "a", StaticUtil.WRITE_EXTERNAL_STORAGE_CODE, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // WRITE_EXTERNAL_STORAGE_CODE is 20, as the callback reports it.
        assertEquals("[a ok 20]", answers.toString());
    }

    @Test
    public void onlyAGrantedFirstResultSucceedsForTheLatestCallbackOfItsCode() {
        SANActivity activity = Robolectric.buildActivity(SANActivity.class).setup().get();
        // Code 10 is asked twice; each answer reaches the callback given with it, and only the
        // first result decides: "old" fails on a denied first result while "new" succeeds even
        // though its second result is denied.
        ask(activity, "old", 10, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        ask(activity, "new", 10, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A null callback does not replace "new", and an answer with no data counts as a failure,
        // so "new fail 10" is recorded.
        ask(activity, null, 10);
        // Code 30 has no callback at all, so even a fully granted answer adds nothing.
        ask(activity, null, 30, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("[old fail 10, new ok 10, new fail 10]", answers.toString());
    }

    @Test
    public void deviceIdIsAndroidIdOrAKeptUuId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c");
        // A readable ANDROID_ID is returned as it is.
        assertEquals("5f2a9c", StaticUtil.getDeviceId(context));
        // From API 29 on the hardware id is for system apps only: even with the phone permission it is not asked for.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("5f2a9c", StaticUtil.getDeviceId(context));
        // This ANDROID_ID value is not accepted; a kept UUID starting with "UU" is returned
        // instead.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String kept = StaticUtil.getDeviceId(context);
        assertTrue(kept.startsWith("UU"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no ANDROID_ID the same kept UUID is returned, and it is what getUUID gives.
        assertEquals(kept, StaticUtil.getDeviceId(context));
        assertEquals(kept, StaticUtil.getUUID(context));
    }

    @Test
    public void uuidIsCopiedOutOnceToDownloadsAndFoundAgainAfterDataIsCleared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = StaticUtil.getUUID(context);
        // Asked again, the UUID stays the same.
        assertEquals(id, StaticUtil.getUUID(context));
        prefs.edit().clear().commit();
        // After the preferences are cleared the same UUID is found again through its copy in
        // Downloads.
        assertEquals(id, StaticUtil.getUUID(context));
        // Exactly one Downloads entry after three calls: the copy is made only once.
        assertEquals(1, context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null).getCount());

        prefs.edit().clear().commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String other = StaticUtil.getUUID(context);
        // With neither preferences nor mounted storage a new UUID is made, and uuid_ext is stored
        // as false.
        assertNotEquals(id, other);
        assertFalse(prefs.getBoolean("uuid_ext", true));
    }

    @Test
    public void withoutMediaStoreTheUuidIsCopiedToAHiddenFileOnlyWithWritePermission() {
        ShadowContentResolver.registerProviderInternal("media", null); // no MediaStore to take the copy
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File hidden = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
        String id = StaticUtil.getUUID(context);
        // Without the write permission no hidden copy is written.
        assertFalse(hidden.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(id, StaticUtil.getUUID(context));
        prefs.edit().clear().commit();
        assertEquals(id, StaticUtil.getUUID(context));
        // Once the permission is granted, the next call writes the hidden file; after clearing,
        // the UUID is read back from it and uuid_ext is true.
        assertTrue(prefs.getBoolean("uuid_ext", false));
    }

    @Test
    public void privateFilesAndIndexOfObject() {
        StaticUtil.writeFileData(context, "save.txt", "level 5");
        assertEquals("level 5", StaticUtil.readFileData(context, "save.txt"));
        // A file that does not exist reads as an empty string.
        assertEquals("", StaticUtil.readFileData(context, "none.txt"));
        // Duplicates give the first index; an absent value gives -1.
        assertEquals(1, StaticUtil.indexOfObject(new String[] {"a", "b", "b"}, "b"));
        assertEquals(-1, StaticUtil.indexOfObject(new String[] {"a"}, "c"));
    }
}
