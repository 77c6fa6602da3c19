/* Stand-in for the push SDK's JPushMessageReceiver: turns the broadcasts below into callback calls.
   Action ACTION, package and category = the app's package; EXTRA_CALLBACK names the callback. */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    /** One of onMessage, onNotifyMessageArrived, onNotifyMessageOpened, onRegister, onConnected, onAliasOperatorResult. */
    public static final String EXTRA_CALLBACK = "cn.jpush.android.CALLBACK";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    /** Extras JSON of a message or notification. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    /** boolean */
    public static final String EXTRA_CONNECTED = "cn.jpush.android.CONNECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String callback = intent.getStringExtra(EXTRA_CALLBACK);
        if ("onMessage".equals(callback)) {
            // The CustomMessage passed on is always empty and reads no intent extra, whereas the
            // push SDK fills in the message text and extras.
            onMessage(context, new CustomMessage());
        } else if ("onNotifyMessageArrived".equals(callback) || "onNotifyMessageOpened".equals(callback)) {
            NotificationMessage message = new NotificationMessage();
            message.msgId = intent.getStringExtra(EXTRA_MSG_ID);
            message.notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
            message.notificationContent = intent.getStringExtra(EXTRA_ALERT);
            message.notificationExtras = intent.getStringExtra(EXTRA_EXTRA);
            if ("onNotifyMessageArrived".equals(callback)) {
                onNotifyMessageArrived(context, message);
            } else {
                onNotifyMessageOpened(context, message);
            }
        } else if ("onRegister".equals(callback)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if ("onConnected".equals(callback)) {
            onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
        } else if ("onAliasOperatorResult".equals(callback)) {
            // The alias result likewise carries no alias, sequence or error code, which the SDK's
            // JPushMessage reports.
            onAliasOperatorResult(context, new JPushMessage());
        }
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
