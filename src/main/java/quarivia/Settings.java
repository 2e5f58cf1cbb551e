package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings file quarivia.properties in the working directory. load reads each key that the
 * README lists into its core field; Core.setting reads any setting by name.
 */
public class Settings extends Properties {

    static final File FILE = new File("quarivia.properties");

    /** 0, or the time the settings changed and must be saved. */
    long asynccfgsave;

    /** Reads the file, when there is one, into the core's fields; the rest keep their defaults. */
    void load(Core core) throws IOException {
        if (FILE.exists()) {
            try (FileInputStream in = new FileInputStream(FILE)) {
                load(in);
            }
        }
        core.uploadUrl = getProperty("uY", core.uploadUrl);
        core.fallbackUrl = getProperty("Se", core.fallbackUrl);
        core.tlsVersion = getProperty("hS", core.tlsVersion);
        core.pendingUploads = getProperty("zm", core.pendingUploads);
        core.retryFailed = number("m1", core.retryFailed);
        core.deleteMode = number("pl", core.deleteMode);
        core.httpUploadMode = number("K6", core.httpUploadMode);
        core.uploadLogLevel = number("IV", core.uploadLogLevel);
        core.logLevel = number("logLevel", core.logLevel);
    }

    /** Writes the pending list back and clears the stamp. */
    void save(Core core) throws IOException {
        setProperty("zm", core.pendingUploads);
        try (FileOutputStream out = new FileOutputStream(FILE)) {
            store(out, null);
        }
        asynccfgsave = 0;
    }

    private int number(String name, int value) {
        return Integer.parseInt(getProperty(name, Core.text(value)).trim());
    }
}
