package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {
    /**
     * Unpacks every file of zipFile into path, each named prefix + its entry name, so data.zip's
     * data.sqlite becomes update_data.sqlite. Returns false when the zip can't be read.
     */
    public static boolean unpackZip(String path, String zipFile, String prefix) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                try (OutputStream out = new FileOutputStream(new File(path, prefix + entry.getName()))) {
                    int count;
                    while ((count = zis.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
