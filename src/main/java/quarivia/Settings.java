package quarivia;

import java.util.Properties;

/** The settings, each named after the core field that holds it; o() reads them by name. */
public class Settings extends Properties {

    /** 0, or the time the settings changed and must be saved. */
    long asynccfgsave;
}
