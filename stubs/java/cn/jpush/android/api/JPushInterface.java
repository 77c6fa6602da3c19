/* Stand-in for the push SDK's JPushInterface: no push service here; the alias is kept in the
   SharedPreferences file "jpush_stub" (key "alias") and the result goes to the app's JPushMessageReceiver. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    public static void init(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        sendAliasResult(context);
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).edit().remove("alias").apply();
        sendAliasResult(context);
    }

    private static void sendAliasResult(Context context) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_CALLBACK, "onAliasOperatorResult");
        context.sendBroadcast(intent);
    }
}
