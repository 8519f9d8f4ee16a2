// Stand-in for the server app com.dorsazo.server as installed on the device, under Robolectric: its package (signed
// with the certificate in stubs/resources/server/certificate.pem, holding its `environment` asset), the process that
// runs its services (.app.DorsazoServer = ServerBinder, .MService = MService) bound through ShadowApplication's service
// binding, and its account with the HTTP backend (Account). Its settings come from stubs/resources/server/<flavour>
// .properties: "server" (the current app), "old" (below the version gates), "legacy" (MService alone).
package com.dorsazo.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Environment;

import kotlinx.serialization.json.Json;

import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ServerApp {
    public static final String PACKAGE = "com.dorsazo.server";
    public static final ComponentName DORSAZO_SERVER = new ComponentName(PACKAGE, PACKAGE + ".app.DorsazoServer");
    public static final ComponentName MSERVICE = new ComponentName(PACKAGE, PACKAGE + ".MService");

    private final Application app;
    private final Properties settings = new Properties();
    private final List<String> services;
    private final String environment;
    private final Account account;
    private final PackageInfo info = new PackageInfo();
    private volatile String env;
    private ServerBinder server;
    private MService mService;

    private ServerApp(Application app, String backendUrl, String flavour) throws IOException {
        this.app = app;
        settings.load(new java.io.StringReader(new String(resource("server/" + flavour + ".properties"), StandardCharsets.UTF_8)));
        services = Arrays.asList(setting("services").split(","));
        environment = new String(resource("server/environment"), StandardCharsets.UTF_8);
        env = setting("env");
        Configuration config = app.getResources().getConfiguration();
        account = new Account(backendUrl, config.smallestScreenWidthDp >= 600);
    }

    /** Installs the app (enabled, signed with its certificate) and starts its process. */
    public static ServerApp install(Application app, String backendUrl, String flavour) throws IOException {
        ServerApp server = new ServerApp(app, backendUrl, flavour);
        server.info.packageName = PACKAGE;
        server.info.versionCode = server.services.contains("DorsazoServer") ? Integer.parseInt(server.setting("version")) : 1;
        server.info.signatures = new Signature[] {certificate()};
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PACKAGE;
        appInfo.enabled = true;
        appInfo.sourceDir = appInfo.publicSourceDir = server.writePackageFile().getPath();
        server.info.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(server.info);
        server.startProcess();
        return server;
    }

    /** The user disables the app: Android binds none of its services. */
    public void disable() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.enabled = false;
        shadowOf(app).declareComponentUnbindable(DORSAZO_SERVER);
        shadowOf(app).declareComponentUnbindable(MSERVICE);
    }

    /** The app's process dies; Android starts a new one when its services are bound again. */
    public void killProcess() {
        ServerBinder oldServer = server;
        MService oldService = mService;
        startProcess();
        if (oldServer != null) {
            oldServer.netcore().die();
            oldServer.die();
        }
        if (oldService != null) {
            oldService.die();
        }
    }

    /** The user picks another environment in the app; its clients are told. */
    public void switchEnv(String nameEn) {
        env = nameEn;
        if (server != null) {
            server.netcore().notifyChanged(NetCoreModuleBinder.WHICH_ENV);
        }
        if (mService != null) {
            mService.envChanged(nameEn);
        }
    }

    /** "method code result duration length msg" of each API call reported to the netcore module. */
    public List<String> apiReports() {
        return server.netcore().apiReports();
    }

    private void startProcess() {
        ShadowApplication shadow = shadowOf(app);
        if (services.contains("DorsazoServer")) {
            server = new ServerBinder(Integer.parseInt(setting("version")), new NetCoreModuleBinder(this));
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(DORSAZO_SERVER), DORSAZO_SERVER, server);
        } else {
            shadow.declareComponentUnbindable(DORSAZO_SERVER);
        }
        mService = new MService(this);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(MSERVICE), MSERVICE, mService);
    }

    String setting(String name) {
        return settings.getProperty(name, "");
    }

    Account account() {
        return account;
    }

    /** The environments of the asset, the one in use first. */
    EnvInfo env() {
        return Json.Default.getNonstrict().parse(Environment.Companion.serializer(), environment).toEnvInfo().pullEnv(env);
    }

    /** The package's file as Android keeps it: here only its assets. */
    private File writePackageFile() throws IOException {
        File apk = new File(app.getCacheDir(), PACKAGE + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/environment"));
            zip.write(environment.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return apk;
    }

    private static Signature certificate() throws IOException {
        try (InputStream in = ServerApp.class.getClassLoader().getResourceAsStream("server/certificate.pem")) {
            return new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ServerApp.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing data file " + name);
            }
            return in.readAllBytes();
        }
    }
}
