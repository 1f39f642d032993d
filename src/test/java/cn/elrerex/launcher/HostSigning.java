package cn.elrerex.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.system.Os;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app's signing, as a device holds it: the app installed signed with the key the build makes
 * (target/stubs/app.p12, which also signs the update stand-in's package), and a package's signature read by the
 * framework's own verifier, whose memory-mapped reads the JVM can't do (see FileDataSource).
 */
public final class HostSigning {
    private HostSigning() {
    }

    /** Gives the installed app the build key's certificate, as the package manager of a device does. */
    public static void signApp(Context context) throws Exception {
        X509Certificate cert;
        // The build must have written this certificate before tests run.
        try (FileInputStream in = new FileInputStream("target/stubs/app.crt")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PackageManager pm = context.getPackageManager();
        // Installed again from this info: it keeps the manifest's components (the providers among them).
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        info.signingInfo = new SigningInfo();
        // The single signature holds the certificate's DER encoding.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert.getEncoded())});
        shadowOf(pm).installPackage(info);
    }

    /**
     * Robolectric's SigningInfo answers only what a test set on it; a package's signing as the framework read it
     * (getPackageArchiveInfo) is answered from the framework's own details.
     */
    @Implements(SigningInfo.class)
    public static class ReadSigners extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            // A set a test gave takes precedence. Only when none was set is the framework's own
            // mSigningDetails asked.
            Signature[] set = super.getApkContentsSigners();
            return set != null ? set : ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mSigningDetails"), "getSignatures");
        }
    }

    /**
     * The framework's APK signature verifier maps the file into a DirectByteBuffer, a class that is public on
     * Android and not on the JVM: the same bytes are read with pread instead, as its ReadFileDataSource does.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileDataSource {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size) throws IOException {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            // offset counts from the region's start in the file. With the region at 4096 and an
            // offset of 100, the read starts at byte 4196.
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            // The whole range is held in one array, so size bounds the memory used.
            byte[] buf = new byte[size];
            try {
                // pread may return fewer bytes than asked, so the loop resumes at done. A result
                // of 0 or less means the file ended first, which ends the loop with an error.
                for (int done = 0, n; done < size; done += n)
                    if ((n = Os.pread(fd, buf, done, size - done, start + done)) <= 0) throw new IOException("short read");
            } catch (android.system.ErrnoException e) {
                throw new IOException(e);
            }
            // wrap gives a buffer at position 0 with a limit of size, so consume sees exactly the
            // bytes read.
            ReflectionHelpers.callInstanceMethod(md, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(buf)));
        }
    }
}
