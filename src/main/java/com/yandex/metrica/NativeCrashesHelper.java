package com.yandex.metrica;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

/**
 * Native crash dumps: files that a native crash handler leaves in the app's "native_crashes" folder,
 * reported by the next run.
 */
final class NativeCrashesHelper {

    // Dumps are plain files, so reporting them is always available.
    static boolean a() {
        return true;
    }

    // Switches the native handler's own capture; this build has no native handler.
    static void a(boolean enabled) {
    }

    static boolean a(Context context) {
        File folder = b(context);
        return folder.isDirectory() || folder.mkdirs();
    }

    static File b(Context context) {
        return new File(context.getFilesDir(), "native_crashes");
    }

    static final class a implements Runnable {
        private final Context a;
        private final Counter b;

        a(Context context, Counter counter) {
            a = context;
            b = counter;
        }

        @Override
        public void run() {
            File[] dumps = b(a).listFiles();
            for (int i = 0; dumps != null && i < dumps.length; i++) {
                try {
                    b.b(new String(Files.readAllBytes(dumps[i].toPath()), "UTF-8"));
                } catch (Exception e) { }
                dumps[i].delete();
            }
        }
    }
}
