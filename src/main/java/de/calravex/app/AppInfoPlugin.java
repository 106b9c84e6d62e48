/*
 * Builds one JSObject that describes the installed app (version name, fixed platform and packaged
 * flags, API level and installer package) and resolves the plugin call with it. Any lookup that
 * throws is swallowed and leaves an empty string, so the caller always gets every key.
 */
package de.calravex.app;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * App-Infos für den Updater: Version, Plattform, Verpackung, SDK-Stufe und
 * das Paket, das die App installiert hat.
 */
@CapacitorPlugin(name = "AppInfo")
public class AppInfoPlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        JSObject data = new JSObject();
        // Stays "" when the package lookup throws or versionName is null.
        String versionName = "";
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            if (info.versionName != null) versionName = info.versionName;
        } catch (Exception ignored) { }
        data.put("version", versionName);
        data.put("platform", "android");
        // Diese native App ist immer verpackt.
        data.put("packaged", true);
        // The integer API level, for example 30 on Android 11.
        data.put("sdk", Build.VERSION.SDK_INT);
        // Wer die App installiert hat; leer, wenn unbekannt.
        String installer = "";
        try {
            // getInstallSourceInfo exists from API 30 (R); older levels use
            // getInstallerPackageName instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String pkg = getContext().getPackageManager()
                        .getInstallSourceInfo(getContext().getPackageName())
                        .getInstallingPackageName();
                if (pkg != null) installer = pkg;
            } else {
                String pkg = getContext().getPackageManager()
                        .getInstallerPackageName(getContext().getPackageName());
                if (pkg != null) installer = pkg;
            }
        } catch (Exception ignored) { }
        data.put("installer", installer);
        // Both try blocks swallow their exceptions, so this call always resolves and never
        // rejects.
        call.resolve(data);
    }
}
