/*
 * An Application subclass whose attachBaseContext only calls the superclass, so it behaves like
 * the default Application.
 */
package ru.lanlavex.dedalcontrol;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
