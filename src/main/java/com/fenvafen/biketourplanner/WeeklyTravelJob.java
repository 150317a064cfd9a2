/*
 * Runs as a scheduled job that posts at most one travel-suggestion notification every six days,
 * cycling through a fixed list of example routes and storing the last post time and next index in
 * the notifications preferences.
 */
package com.fenvafen.biketourplanner;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.support.AppHelper;

public class WeeklyTravelJob extends JobService {
    /**
     * ROUTE_SLUGS and ROUTE_TITLES are parallel: the same index gives a route's link slug and its
     * shown title, so both arrays need the same length.
     */
    public static final String[] ROUTE_SLUGS = {
            "milano-garda", "francigena-lucca", "lago-como",
            "dolomiti", "toscana-bikepacking", "cammino-valera"
    };
    public static final String[] ROUTE_TITLES = {
            "Milano → Garda", "Lucca a piedi", "Lago di Como",
            "Dolomiti", "Bikepacking in Toscana", "Cammino di Valera"
    };

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Skips all work when the weekly setting is off (it defaults to on) or notifications
        // cannot be posted.
        if (getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("weekly", true)
                && AppHelper.canPostNotifications(this)) {
            var now = System.currentTimeMillis();
            // Requires at least six days, 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms, since the last
            // post.
            if (now - getSharedPreferences("notifications", MODE_PRIVATE)
                    .getLong("weekly_last", 0L) >= 6L * 24L * 60L * 60L * 1000L) {
                // floorMod keeps the index in range: a stored 7 gives 1 (francigena-lucca), and -1
                // gives 5.
                int index = Math.floorMod(getSharedPreferences("notifications", MODE_PRIVATE)
                        .getInt("weekly_index", 0), ROUTE_SLUGS.length);
                var notification = AppHelper.buildNotification(this, "travel_weekly",
                        (AppHelper.isItalian(this) ? "La prossima idea: " : "Your next idea: ")
                                + ROUTE_TITLES[index],
                        AppHelper.isItalian(this)
                                ? "Esplora questo esempio e adattalo al tuo ritmo. Controlla percorso e condizioni prima di partire."
                                : "Explore this example and adapt it to your pace. Check the route and conditions before setting off.")
                        .setContentIntent(AppHelper.buildPendingIntent(this, "?example=" + ROUTE_SLUGS[index], 7102))
                        .build();
                AppHelper.notifySafely(this, 7102, notification);
                // Stores index + 1, which floorMod wraps on the next run, so 5 is stored as 6 and
                // then read back as 0.
                getSharedPreferences("notifications", MODE_PRIVATE).edit()
                        .putLong("weekly_last", now)
                        .putInt("weekly_index", index + 1)
                        .apply();
            }
        }
        // Returning false reports that all work finished here.
        return false;
    }

    @Override public final boolean onStopJob(JobParameters params) { return false; }
}
