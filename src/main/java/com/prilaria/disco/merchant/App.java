/*
 * Application entry point that fills Spirit's shared settings, registers the browser route action
 * and starts push before any screen.
 */
package com.prilaria.disco.merchant;

import android.app.Application;

import com.pelnotix.basic.router.SimpleRouter;
import com.prilaria.core.app.Spirit;
import com.prilaria.disco.merchant.data.Configs;
import com.prilaria.disco.merchant.data.net.HeaderInterceptor;
import com.prilaria.disco.merchant.router.BrowserAction;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import okhttp3.Interceptor;

public class App extends Application {
    public static App app;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference is set first, so getApp() returns null only before onCreate runs.
        app = this;
        Spirit.apiHost = Configs.API_HOST;
        // singletonList is immutable, so later code cannot append interceptors to it.
        Spirit.interceptors = Collections.<Interceptor>singletonList(new HeaderInterceptor());
        Spirit.applicationContext = getApplicationContext();
        SimpleRouter.INSTANCE.registerAction(SimpleRouter.INSTANCE.getACTION_BROWSER(), new BrowserAction());
        JPushInterface.init(this);
    }
}
