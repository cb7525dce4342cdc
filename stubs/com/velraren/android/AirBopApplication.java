package com.velraren.android;

import android.app.Application;

/**
 * Stand-in for the AirBop push client's Application base class; push messaging is not rebuilt,
 * so this adds nothing to {@link Application}.
 */
public class AirBopApplication extends Application {
}
