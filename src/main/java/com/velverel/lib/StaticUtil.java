/*
 * Static helpers for device identifiers, runtime-permission callbacks and small app-private files.
 * getDeviceId and getUUID both use a random "UU"-prefixed id kept under "uuid" in device_uuid.xml,
 * so a fallback id generated by either is the one the other reads. getUUID also copies that id to
 * the public Downloads folder, through MediaStore on API 29+ or a hidden file otherwise, and reads
 * it back from there when the preferences are empty; "uuid_ext" records that a copy exists.
 * requestPermission stores a callback per request code, and onRequestPermissionsResult, to which
 * the activity's own result callback has to pass its arguments, looks it up and reports the
 * outcome.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
    /**
     * Id cache shared by getUUID and storeDeviceId; getDeviceId declares a local of the same name
     * and never touches it.
     */
    private static String deviceId = null;
    /**
     * Mirrors the "uuid_ext" preference; once true, getUUID stops writing the id to Downloads.
     */
    private static boolean storedExternally = false;
    /**
     * Callbacks keyed by the request code as a string; entries stay for the life of the process.
     */
    private static HashMap<String, ZbPermissionCallback> callbackMap = new HashMap<>(); 
    public static final int READ_PHONE_STATE_CODE = 10;
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 20;

    /**
     * Returns a hardware id where the API level and READ_PHONE_STATE permit, else ANDROID_ID, else
     * the stored or newly generated UUID. On API 29 and above the hardware branch yields nothing.
     * Any exception makes it return null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getImei is used only on API 26 to 27; other versions from 23 to 28 use
                    // getDeviceId. From 29 on the hardware id is for system apps only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    {
                        deviceId = telephonyManager.getImei();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        deviceId = telephonyManager.getDeviceId();
                    }
                }
            }

            if (deviceId == null) {
                deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The literal compared here is handled like a missing ANDROID_ID, so the stored
                // UUID replaces it.
                if (deviceId == null || "9774d56d682e549c".equals(deviceId)) {
                    SharedPreferences sharedPref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
                    deviceId = sharedPref.getString("uuid", null);
                    if (deviceId == null) {
                        // A fresh id is "UU" plus the 36-character UUID text, 38 characters in
                        // all.
                        deviceId = "UU" + UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("uuid", deviceId);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return deviceId;

    }
    /**
     * Looks for the id in this order: preferences, the MediaStore Downloads entry on API 29+, the
     * hidden Downloads file, then a new random id, and saves the result to preferences.
     * Afterwards, if no Downloads copy is recorded and storage is mounted writable, it tries to
     * write one.
     */
    public static String getUUID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        // This writes the static field, which storeDeviceId later writes to the file.
        deviceId = sharedPref.getString("uuid", null);
        storedExternally = sharedPref.getBoolean("uuid_ext", false);
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalExists = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

        if(deviceId == null) {
            if (externalExists) {
                // On API 29 and above the id is looked for through MediaStore as a Downloads entry
                // titled "VelverelUUID".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try{
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        // The query has no selection, so every returned Downloads row is scanned
                        // and the first titled "VelverelUUID" wins.
                        Cursor cursor = contentResolver.query(contentUri, null, null, null);
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                        int nameColumn = cursor.getColumnIndex(MediaStore.Downloads.TITLE);
                        while (cursor.moveToNext()) {
                            if (nameColumn >= 0) {
                                String name = cursor.getString(nameColumn);
                                if(name.equals("VelverelUUID")) {
                                    long id = cursor.getLong(idColumn);
                                    Uri itemUri = contentUri.buildUpon().appendPath(String.valueOf(id)).build();
                                    try (ParcelFileDescriptor fd = contentResolver.openFileDescriptor(itemUri, "r");
                                         FileInputStream fis = new FileInputStream(fd.getFileDescriptor())) {
                                        // 64 bytes hold the 38-byte generated id. For an empty
                                        // file len is -1, the String constructor throws, and the
                                        // id stays null, so the hidden-file fallback is tried
                                        // next.
                                        byte[] array = new byte[64];
                                        int len = fis.read(array);
                                        deviceId = new String(array, 0, len, "UTF-8");
                                    } catch (Exception fe) {
                                        fe.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        cursor.close();
                        if(deviceId != null) {
                            storedExternally = true;
                            SharedPreferences.Editor editor = sharedPref.edit();
                    		editor.putString("uuid", deviceId);
                    		editor.putBoolean("uuid_ext", storedExternally);
				            editor.commit();
                            return deviceId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                File uuidFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
                if (uuidFile.exists() && uuidFile.isFile() && uuidFile.canRead()) {
                    try {
                        FileInputStream fis = new FileInputStream(uuidFile);
                        byte[] array = new byte[128];
                        int len = fis.read(array);
                        // A 38-byte generated id passes this length check; a shorter or empty file
                        // leaves the id null, and a new one is generated.
                        if (len > 14) {
                            deviceId = new String(array, 0, len, "UTF-8");
                            storedExternally = true;
                        }
                        fis.close();
                    } catch (Exception e) {
                        Log.e("BdCoz2Activity", "exception1:" + e.toString());
                	    deviceId = null;
                    }
                }
            }
            if (deviceId == null) {
                deviceId = "UU" + UUID.randomUUID().toString();
            }
			// This is saved even when no external copy was found, with uuid_ext false, so the next
			// call skips the search and goes straight to the write-back check.
			SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("uuid", deviceId);
            editor.putBoolean("uuid_ext", storedExternally);
            editor.commit();
        }

        if (!storedExternally && deviceId != null && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (destDir.mkdirs() || destDir.isDirectory()) {
                // On API 29+ a MediaStore insert is tried first and returns on success; on failure
                // control falls through to the direct file write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "VelverelUUID");
                        values.put(MediaStore.MediaColumns.TITLE, "VelverelUUID");
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                        values.put("description", "UUID");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                        Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri uri = contentResolver.insert(contentUri, values);
                        if (uri != null) {
                            OutputStream os = contentResolver.openOutputStream(uri);
                            if (os != null) {
                                os.write(deviceId.getBytes());
                                os.close();
                    storedExternally = true;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("uuid_ext", true);
                    editor.commit();
                    return deviceId;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Below API 23 this permission is granted at install time, so it is only checked
                // at run time on newer levels.
                boolean hasWritePermission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hasWritePermission = false;
                }
                if (hasWritePermission) {
                    storeDeviceId(new File(destDir, ".com.velverel.externals"), sharedPref);
                    Log.e("BdCoz2Activity", "permission Success");
                }
            }
        }
        return deviceId;
    }
    /**
     * Writes the cached static id, which getUUID has already set, to the file. uuid_ext is
     * committed only when the write succeeded, so a failed write is tried again on the next
     * getUUID call.
     */
    private static void storeDeviceId(File file, SharedPreferences sharedPref) 
    {

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(deviceId.getBytes());
            fos.close();
            storedExternally = true;

        } catch (Exception e) 
        {
            e.printStackTrace();
        }

        if(storedExternally)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("uuid_ext", true);
            editor.commit();
        }

    }
    /**
     * Linear search that returns the first matching index, or -1 when there is none or arr is
     * empty; elements must be non-null, and a null target never matches.
     */
    public static int indexOfObject(String [] arr, String target){
        for(int i = 0; i < arr.length; i++) {
            if(arr[i].equals(target)){
                return i;
            }
        }

        return -1;
    }
    /**
     * Saves the callback under the request code before asking, so the result can be routed back; a
     * null callback leaves an earlier one in place. permissionTypes needs at least one element,
     * because the log reads its first entry.
     */
    public static void requestPermission(Activity activity, String [] permissionTypes, int requestType, ZbPermissionCallback callback) {
        if(callback != null){
            if(callback != callbackMap.get(String.valueOf(requestType))) {
                callbackMap.put(String.valueOf(requestType), callback);
            }
        }
        ActivityCompat.requestPermissions(activity, permissionTypes, requestType);
        Log.e("BdCoz2Activity", "requestPermission"+permissionTypes[0]);
    }
    /**
     * Only the first grant result decides, so with several permissions the later ones are ignored.
     * A null or empty result, as when the request is interrupted, counts as failure. Without a
     * stored callback nothing happens, and the callback stays stored afterwards.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestType, String [] permissions, int [] grantResults) {
        ZbPermissionCallback callback = callbackMap.get(String.valueOf(requestType));
        if(grantResults !=null && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.permissionSuccess(requestType);
            }
        } else {
            if (callback != null) {
                callback.permissionFail(requestType);
            }
        }

    }

    public interface ZbPermissionCallback {
        public void permissionSuccess(int requestType);
        public void permissionFail(int requestType);

    }
    /**
     * Overwrites fileName in app-private storage with message in the platform default charset;
     * errors are printed, not thrown.
     */
    public static void writeFileData(Context context, String fileName, String message){
        try{
            FileOutputStream write = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            write.write(message.getBytes());
            write.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer by available() and fills it with one read; a missing file or any error
     * yields an empty string.
     */
    public static String readFileData(Context context, String fileName){
        String result="";
        try{

            FileInputStream read = context.openFileInput(fileName);
            int size = read.available();

            byte[] buffer = new byte[size];
            read.read(buffer);
            result = new String(buffer);
            read.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
