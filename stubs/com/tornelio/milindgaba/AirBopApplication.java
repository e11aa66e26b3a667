// Stand-in for the push SDK's application base class, which cannot be had: a plain Application, no push.
package com.tornelio.milindgaba;

import android.app.Application;

public class AirBopApplication extends Application {
}
