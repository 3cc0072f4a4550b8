package com.obrinia.htsoundtherapy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Android system, with Robolectric as the host: the device's decoder accepts
 * every sound source; one PlayerService is created and its binder handed to bindService; each
 * started-service intent (startService, a notification action's PendingIntent) is handed to that
 * service's onStartCommand, as the system would.
 */
public class SystemHost {

    /** Length in ms of every sound source as the stand-in decoder reports it. */
    public static final int SOUND_LENGTH = 60000;

    public final PlayerService service;
    private final ServiceController<PlayerService> serviceController;
    /** Every media player made, in the order made. */
    public final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final ShadowApplication shadowApplication;
    private int startId = 0;

    public SystemHost() {
        // Every source reports SOUND_LENGTH ms and a preparation delay of 0, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(SOUND_LENGTH, 0));
        // Players made by the service are recorded too, not just those the test makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Application application = RuntimeEnvironment.getApplication();
        // The service is created once and never started through the controller. Started-service
        // intents reach it only through run().
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        shadowApplication = shadowOf(application);
        // bindService for PlayerService returns this service's binder, so the activity and the
        // test share one instance.
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(null));
    }

    /**
     * Runs the main looper and hands the started-service intents to the service until none is
     * left; the bind intents, recorded beside them, carry no action.
     */
    public void run() {
        Intent intent;
        do {
            // The looper is idled before each intent is taken, because handling one may post work
            // that starts further services. The loop ends only when no intent is left after
            // idling.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowApplication.getNextStartedService();
            // Bind intents are recorded in the same queue but have no action, so they are skipped.
            if (intent != null && intent.getAction() != null) {
                // startId counts up from 1 with each delivered intent.
                service.onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** Ends the service, as the end of the app's process would, so its timers stop. */
    public void shutDown() {
        serviceController.destroy();
    }
}
