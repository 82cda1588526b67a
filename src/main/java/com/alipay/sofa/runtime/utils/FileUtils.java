package com.alipay.sofa.runtime.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File helpers of the runtime.
 */
public class FileUtils {

    /**
     * A manifest's last header is only read when a line end follows it: adds one when it is
     * missing.
     */
    public static void checkManifestEnding(File manifestFile) {
        try {
            if (manifestFile.length() == 0) {
                return;
            }
            int last;
            try (RandomAccessFile file = new RandomAccessFile(manifestFile, "r")) {
                file.seek(manifestFile.length() - 1);
                last = file.read();
            }
            if (last != '\n' && last != '\r') {
                try (FileOutputStream out = new FileOutputStream(manifestFile, true)) {
                    out.write('\n');
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
