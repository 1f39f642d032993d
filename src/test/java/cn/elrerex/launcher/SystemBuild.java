package cn.elrerex.launcher;

import org.robolectric.shadows.ShadowProcess;

/**
 * The program as its system build: the same application, its process given uid 1000 (on a device that build is
 * signed with the platform key) before it is created. HostStart -Dsystem=true and tests via @Config(application).
 */
public class SystemBuild extends YecaiApp {
    @Override
    protected void attachBaseContext(android.content.Context base) {
        // The uid is set before super, so anything reading it while the application is created
        // sees the system uid.
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
        super.attachBaseContext(base);
    }
}
