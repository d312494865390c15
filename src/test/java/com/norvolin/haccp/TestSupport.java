package com.norvolin.haccp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.haccp.application.InHouseControlRequestBuilder;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.services.InHouseControlFetchService;
import com.norvolin.stubs.BackendStub;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Shared set-up of the Robolectric tests: the app as Android runs it, the backend stand-in. */
public final class TestSupport {

    public static BackendStub backend;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's process-wide singletons, which outlive a test's Application. */
    public static void resetSingletons() {
        clearStatic(InHouseAppHandler.class, "instance");
        clearStatic(InHouseControlRequestBuilder.class, "instance");
    }

    /** Starts the backend stand-in on 127.0.0.1 and points the connection setting at it. */
    public static String startBackend() {
        backend = new BackendStub(new File("stubs/backend-data.json"));
        String url = "http://127.0.0.1:" + backend.start(0) + "/";
        setBaseUrl(url);
        return url;
    }

    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    public static void setBaseUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SettingsHelper.KEY_BASE_URL, url).commit();
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app has started, as Android would, until none is left. */
    public static void runStartedServices() {
        Intent intent;
        int started = 0;
        while ((intent = shadowOf(app()).getNextStartedService()) != null && started++ < 20) {
            runService(intent);
        }
    }

    public static void runService(Intent intent) {
        try {
            Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idleMainLooper();
    }

    /** Fetches the users from the stand-in and makes the one with that PIN the current user. */
    public static InHouseControlMobileUser fetchUsersAndLogIn(String pin) {
        Intent intent = new Intent(app(), InHouseControlFetchService.class);
        intent.putExtra("InHouseControlFetchService.fetch.mobileUsers", true);
        runService(intent);
        InHouseControlMobileUser user = ResponseHelperFactory.getResponseHelper(app())
                .findByIdAndKey(pin, "users", InHouseControlMobileUser.class);
        InHouseAppHandler.getInstance().setCurrentUser(user);
        return user;
    }

    /** Fetches all and today's tasks of the current user from the stand-in, as MainActivity does. */
    public static void fetchTasks() {
        Intent intent = new Intent(app(), InHouseControlFetchService.class);
        intent.putExtra("InHouseControlFetchService.fetch.tasks", true);
        intent.putExtra("InHouseControlFetchService.fetch.tasks.today", true);
        intent.putExtra("currentUserId", InHouseAppHandler.getInstance().getCurrentUserId());
        runService(intent);
    }

    /** A Bluetooth device with that name and device class, as Android's adapter reports it. */
    public static BluetoothDevice bluetoothDevice(String address, String name, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    /** Serves that text at every path on 127.0.0.1 (a download listing); stop it after the test. */
    public static HttpServer serve(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
