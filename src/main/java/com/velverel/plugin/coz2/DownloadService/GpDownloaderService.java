/*
 * Gives the Google Play expansion-file DownloaderService the licensing public key, the salt for
 * its checks and the name of the alarm receiver class it asks for.
 */
package com.velverel.plugin.coz2.DownloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GpDownloaderService extends DownloaderService {
	
	// 你的Google play控制台看到的公钥
	private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	// APK扩展文件校验用的salt
	private static final byte[] SALT = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	
	/**
	 * The field is static, so this replaces the key for every instance; call it before the service
	 * reads getPublicKey.
	 */
	public static void setBase64PublicKey(String key) {
		BASE64_PUBLIC_KEY = key;
	}
	
    /**
     * 返回google play publickey，这是你在google开发者控制台看到的公钥
     */
    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    /**
     * 返回google play APK扩展文件校验用的salt
     */
    @Override
    public byte[] getSALT() {
        return SALT;
    }

    /**
     * 返回你工程的AlarmReceiver的classname
     */
    @Override
    public String getAlarmReceiverClassName() {
        return GpAlarmReceiver.class.getName();
    }
}
