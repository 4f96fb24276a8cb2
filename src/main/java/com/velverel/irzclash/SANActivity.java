package com.velverel.irzclash;

import com.velverel.lib.VelverelActivity;

/**
 * The app's launcher activity, and the default target of push notifications.
 */
public class SANActivity extends VelverelActivity {
}
