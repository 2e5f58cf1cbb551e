package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings file quarivia.properties in the working directory, each setting named after the
 * core field that holds it; o() reads them by name.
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
        core.uY = getProperty("uY", core.uY);
        core.Se = getProperty("Se", core.Se);
        core.hS = getProperty("hS", core.hS);
        core.zm = getProperty("zm", core.zm);
        core.m1 = number("m1", core.m1);
        core.pl = number("pl", core.pl);
        core.K6 = number("K6", core.K6);
        core.IV = number("IV", core.IV);
        core.logLevel = number("logLevel", core.logLevel);
    }

    /** Writes the pending list back and clears the stamp. */
    void save(Core core) throws IOException {
        setProperty("zm", core.zm);
        try (FileOutputStream out = new FileOutputStream(FILE)) {
            store(out, null);
        }
        asynccfgsave = 0;
    }

    private int number(String name, int value) {
        return Integer.parseInt(getProperty(name, Core.ad(value)).trim());
    }
}
