package com.dralaro.btlogger;

import android.app.Application;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.obvania.bluetooth.BleManager;
import com.obvania.nfc.NfcReaderManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the splash does before the home screen (MainActivity.ToStart), and the local release server. */
public final class TestSupport {
    private static HttpServer server;

    private TestSupport() {}

    /** Initialises the app as the splash does: BLE, NFC, folders and settings. */
    public static Application startApp() {
        Application app = RuntimeEnvironment.getApplication();
        BleManager.getInstance().init(app);
        NfcReaderManager.getInstance().init(app);
        if (!AppBase.InitSetting(app)) throw new IllegalStateException("InitSetting failed");
        AppConfig.InitConfig();
        return app;
    }

    /** Serves stubs/publish at the address the build gives as btlogger.publish. */
    public static synchronized void startPublishServer() throws Exception {
        if (server != null) return;
        URI base = URI.create(System.getProperty("btlogger.publish"));
        File root = new File(System.getProperty("btlogger.stubs"), "publish");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            if (file.isFile()) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the limit passes. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
