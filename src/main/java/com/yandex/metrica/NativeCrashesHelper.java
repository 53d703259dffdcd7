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
    static boolean isAvailable() {
        return true;
    }

    // Switches the native handler's own capture; this build has no native handler.
    static void setCaptureEnabled(boolean enabled) {
    }

    /**
     * False when the folder cannot be created, for example when a plain file already has that
     * name.
     */
    static boolean prepareFolder(Context context) {
        File folder = folder(context);
        return folder.isDirectory() || folder.mkdirs();
    }

    static File folder(Context context) {
        return new File(context.getFilesDir(), "native_crashes");
    }

    /**
     * Reports each dump as UTF-8 text, then deletes it.
     */
    static final class ReportTask implements Runnable {
        private final Context context;
        private final Counter counter;

        ReportTask(Context context, Counter counter) {
            this.context = context;
            this.counter = counter;
        }

        @Override
        public void run() {
            File[] dumps = folder(context).listFiles();
            // listFiles gives null for a missing or unreadable folder, and then nothing is
            // reported.
            for (int i = 0; dumps != null && i < dumps.length; i++) {
                try {
                    counter.reportNativeCrash(new String(Files.readAllBytes(dumps[i].toPath()), "UTF-8"));
                } catch (Exception e) { }
                // The dump is deleted even when reading or reporting failed, so a bad dump is not
                // retried on every run.
                dumps[i].delete();
            }
        }
    }
}
