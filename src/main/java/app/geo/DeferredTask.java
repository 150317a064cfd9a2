/*
 * Runs one of three deferred steps chosen by kind: 2 polls the service's watched job, 3 rebuilds
 * the activity after the WebView's render process died, 4 ends a location request that timed out.
 */
package app.geo;

import com.fenvafen.biketourplanner.BackgroundTravelService;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2 -> {
                BackgroundTravelService service = (BackgroundTravelService) target;
                String id = service.jobId;
                if (id.isEmpty()) return;
                // Route jobs are advanced, loop jobs only read. A job that is gone, refused or
                // without a session ends as paused; other failures wait for the next poll.
                try {
                    JSONObject job = service.fetchJob(id, service.jobKind, service.jobKind.equals("route"));
                    service.mainHandler.post(new StatusUpdateTask(service, id, job));
                } catch (FileNotFoundException e) {
                    JSONObject paused = new JSONObject(java.util.Map.of("status", "paused"));
                    service.mainHandler.post(new StatusUpdateTask(service, id, paused));
                } catch (Exception ignored) {
                }
            }
            case 3 -> {
                AppWebViewClient client = (AppWebViewClient) target;
                if (!client.activity.isFinishing() && !client.activity.isDestroyed()) client.activity.recreate();
            }
            default -> ((GpsLocationListener) target).finish(null, "timeout", 3);
        }
    }
}
