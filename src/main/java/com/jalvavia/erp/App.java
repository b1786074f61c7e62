package com.jalvavia.erp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** Starts WorkManager on demand (no InitializationProvider in the manifest). */
public class App extends Application implements Configuration.Provider {
    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
