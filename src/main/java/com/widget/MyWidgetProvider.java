/*
 * Shows a home-screen widget icon for the stored "isQuickUnlocked" flag and toggles that flag when
 * the icon is tapped. onUpdate binds a tap on the icon to an explicit ACTION_WIDGET_UPDATE_WIDGET
 * broadcast back to this provider. onReceive handles that tap from the stored flag: switching on
 * opens the PIN or pattern screen without writing the flag, and switching off writes the flag, may
 * start the lock service and redraws the icon. An ACTION_WIDGET_UPDATE_ACTIVITY broadcast carries
 * the flag in an extra and only redraws the icon. The prefs and editor fields are shared across
 * callbacks and set lazily.
 */
package com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import applock.lockpattern.LockPatternActivity;
import applock.master.AppLockActivity;
import applock.master.AppLockUtils;
import applock.master.MyAppLockService;

import com.wazirdevs.fingerprintlock.R;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Null until onEnabled or the toggle branch of onReceive assigns it; the icon-only branch
     * never reads it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onEnabled(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        // Publishes the saved flag as an ACTION_WIDGET_UPDATE_ACTIVITY broadcast, so the icon-only
        // branch of onReceive can draw a matching icon when the first widget is added.
        Intent stateIntent = new Intent("ACTION_WIDGET_UPDATE_ACTIVITY");
        stateIntent.putExtra("isQuickUnlocked", prefs.getBoolean("isQuickUnlocked",false) );
        // broadcast it
        context.sendBroadcast(stateIntent);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isQuickUnlockEnable;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);

        // The extra defaults to false when absent, which picks the widget_off icon.
        if (intent.getAction().equals("ACTION_WIDGET_UPDATE_ACTIVITY")) {
            isQuickUnlockEnable = intent.getBooleanExtra("isQuickUnlocked",false);
            remoteViews.setImageViewResource(R.id.icon,
                    !isQuickUnlockEnable ? R.drawable.widget_off
                            : R.drawable.widget_on);
        } else if (intent.getAction().equals("ACTION_WIDGET_UPDATE_WIDGET")) {
            // This instance may not have run onEnabled, so prefs and the editor are created here
            // on first use.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefsEditor = prefs.edit();
            }
            // The target state is the inverse of the stored one: a stored false gives true,
            // meaning the user is switching quick unlock on.
            isQuickUnlockEnable = !prefs.getBoolean("isQuickUnlocked",false);
            prefsEditor.commit();
            // Switching on needs the user to verify first, so the flag is not stored here; "isPin"
            // true picks the PIN screen, otherwise the pattern screen. NEW_TASK is required
            // because a receiver context is not an activity.
            if (isQuickUnlockEnable) {
                if(prefs.getBoolean("isPin", false)){
                    Intent pinIntent = new Intent(context, AppLockActivity.class);
                    pinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    pinIntent.putExtra("fromWidget", true);
                    context.startActivity(pinIntent);
                }else{
                    Intent patternIntent = new Intent(LockPatternActivity.verifyPatternAction, null,
                            context, LockPatternActivity.class);
                    patternIntent.putExtra("fromWidget", true);
                    // Forwards the stored stealth setting so the pattern screen can use it.
                    patternIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode",false));
                    patternIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(patternIntent);
                }
            } else {

                // Switching off stores false and sets "startApplock", committing both before the
                // service start below.
                prefsEditor.putBoolean("isQuickUnlocked", isQuickUnlockEnable);
                prefsEditor.putBoolean("startApplock", true);
                prefsEditor.commit();
                // Only when "isAccess" is false is the lock service started and the list-reload
                // broadcast sent; otherwise neither happens.
                if(!prefs.getBoolean("isAccess", false)){
                    context.startService(new Intent(context,
                            MyAppLockService.class));
                    context.sendBroadcast(new Intent(
                            AppLockUtils.ACTION_RELOAD_LIST));
                }

                // isQuickUnlockEnable is always false on this branch, so this always selects
                // widget_off.
                remoteViews
                        .setImageViewResource(
                                R.id.icon,
                                !isQuickUnlockEnable ? R.drawable.widget_off
                                        : R.drawable.widget_on);

            }

        }
        // Merges the same views into every instance of this widget, so the tap handler set in
        // onUpdate stays. For other actions the views change nothing.
        ComponentName componentName = new ComponentName(context,
                MyWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);

        // Each tap sends this explicit broadcast back to this provider, which reaches the toggle
        // branch of onReceive.
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction("ACTION_WIDGET_UPDATE_WIDGET");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntent);

        ComponentName componentName = new ComponentName(context,
                MyWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        // Replaces the full views of every instance of this provider, not just appWidgetIds, so
        // the icon shows the layout's default image until a later partial update.
        widgetManager.updateAppWidget(componentName, remoteViews);
    }

}
