package com.obrevik.kumpulanlagufilmindia;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric leaves out. It starts the services that the app
 * starts (one instance per class, as the system keeps them), hands AudioService's binder to
 * bindService, runs IntentService and AsyncTask work to its end, and gives MediaPlayer each
 * track's duration, read from the track's own WAV header.
 */
public final class ServiceHost {

    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static final AtomicInteger busyTasks = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static int startId;

    private ServiceHost() {
    }

    /**
     * Call once per test or run, before the first activity starts.
     */
    public static void install() {
        services.clear();
        // a new process: no receivers of an earlier run's activities and services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            busyTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    busyTasks.decrementAndGet();
                }
            });
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> "wav-ms:" + durationOf(fd, offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = ReflectionHelpers.getField(source, "dataSource");
            long duration = key.startsWith("wav-ms:") ? Long.parseLong(key.substring(7)) : durationOf(key);
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        // Robolectric's fake media store follows scoped storage, which an app that targets SDK 28
        // is not under: without it, inserts are recorded as they are
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The running instance of a service, created as the system would on its first start.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Hands each pending startService intent to its service, without waiting for its work.
     */
    public static boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Delivers started services, waits for IntentService and AsyncTask work and runs the main
     * looper, until nothing is left to do.
     */
    public static void pump() {
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = deliver();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (looper != null) {
                        drain(looper);
                    }
                }
            }
            if (busyTasks.get() > 0) {
                sleep();
                worked = true;
            }
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /**
     * Waits until a worker looper has handled everything queued so far, the message in hand too.
     */
    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("a service's worker is stuck");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long durationOf(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(44);
            channel.read(header, offset);
            return wavDuration(header.array());
        } catch (IOException e) {
            return -1;
        }
    }

    private static long durationOf(String source) {
        try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source)) {
            byte[] header = new byte[44];
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return -1;
                }
                read += n;
            }
            return wavDuration(header);
        } catch (IOException e) {
            return -1;
        }
    }

    private static long wavDuration(byte[] header) {
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != 0x46464952) {
            return -1;
        }
        long byteRate = buffer.getInt(28) & 0xffffffffL;
        long dataSize = buffer.getInt(40) & 0xffffffffL;
        return byteRate == 0 ? -1 : dataSize * 1000 / byteRate;
    }
}
