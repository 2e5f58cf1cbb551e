package quarivia;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The core the uploads run on: the settings, the log, the VREC events on stdout and the file and
 * text helpers that HttpUploader calls.
 */
public class Core {

    static Core core;
    static int uploadCounter;
    static boolean stopAllRetries;

    long lastUploadTime;
    int retryFailed;
    String pendingUploads = "";
    Settings settings = new Settings();
    String tlsVersion = "";
    String uploadUrl = "";
    String fallbackUrl = "";
    int httpUploadMode;
    int uploadLogLevel = 1;
    boolean stopRetries;
    String yI = "";
    int deleteMode;
    int logLevel = 3;

    public Core() {
        core = this;
    }

    /**
     * java -jar quarivia.jar [-url URL | -queue] FILE [NAME [CALLID USER CALLER CALLED]]: retries
     * the pending list, uploads FILE, and saves the settings when they changed.
     */
    public static void main(String[] args) throws Exception {
        Core core = new Core();
        core.settings.load(core);
        String[] pending = core.pendingUploads.split(",");
        for (int i = 0; i + 1 < pending.length; i += 2) {
            HttpUploader retry = new HttpUploader(pending[i + 1], pending[i], core, core.deleteMode, true);
            retry.start();
            retry.join();
        }
        String url = args.length > 1 && args[0].equals("-url") ? args[1] : null;
        boolean queue = args.length > 0 && args[0].equals("-queue");
        int at = url != null ? 2 : queue ? 1 : 0;
        if (args.length > at) {
            String file = args[at];
            String name = args.length > at + 1 ? args[at + 1] : core.shortName(file);
            HttpUploader upload;
            if (url != null) {
                upload = new HttpUploader(url, file, name, core);
            } else if (queue) {
                upload = new HttpUploader(file, name);
            } else if (args.length > at + 5) {
                upload = new HttpUploader(file, name, core, core.deleteMode, args[at + 2], args[at + 3], args[at + 4], args[at + 5]);
            } else {
                upload = new HttpUploader(file, name, core, core.deleteMode, false);
            }
            upload.start();
            upload.join();
        }
        if (core.settings.asynccfgsave != 0) {
            core.settings.save(core);
        }
    }

    static Core instance() {
        return core;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Sets a JVM system property; false when the JVM refuses it. */
    static boolean setSystemProperty(String name, String value) {
        try {
            System.setProperty(name, value);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static String dateTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    static String date() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static String time() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    static String text(int number) {
        return Integer.toString(number);
    }

    static String text(long number) {
        return Long.toString(number);
    }

    /** Last-resort line, for when there is no core to log through. */
    static void logFatal(String line) {
        System.err.println(line);
    }

    /** Logs the line, time-stamped, on stderr when level is at or below logLevel. */
    void log(int level, String line) {
        if (level <= logLevel) {
            System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
        }
    }

    void log(int level, String line, Throwable e) {
        log(level, line + ": " + e);
    }

    void trace(String point) {
        log(5, "trace " + point);
    }

    /** The short name after the last / or \, "" when the path ends in one. */
    String shortName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The last non-empty part of the path. */
    String lastPathPart(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].length() > 0) {
                return parts[i];
            }
        }
        return "";
    }

    String replace(String s, String find, String with) {
        return s.replace(find, with);
    }

    /** Replaces every occurrence of find when all, else the first. */
    String replace(String s, String find, String with, boolean all) {
        int index = s.indexOf(find);
        if (all || index < 0) {
            return s.replace(find, with);
        }
        return s.substring(0, index) + with + s.substring(index + find.length());
    }

    /** The part of s before the first sep. */
    String before(String s, String sep, boolean b) {
        return s.substring(0, s.indexOf(sep));
    }

    /** The id of a hidden string: its digits, which name the setting that setting() reads. */
    String X(int id) {
        return Integer.toString(id);
    }

    /** The value of the setting of that name, "" when unset. */
    String setting(String name) {
        return settings.getProperty(name, "");
    }

    /** Makes HTTPS connections use the TLS version in HttpUploader.protocol. */
    void useTlsVersion() {
        try {
            SSLContext context = SSLContext.getInstance(HttpUploader.protocol);
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Throwable e) {
            log(4, "https cannot use " + HttpUploader.protocol, e);
        }
    }

    long fileLength(String path) {
        return new File(path).length();
    }

    /** Waits, at most ms, until the file exists and its length stops changing. */
    void waitForFile(String path, long ms) {
        File file = new File(path);
        long end = now() + ms;
        long length = -1;
        while (now() < end && !(file.exists() && file.length() == length)) {
            length = file.exists() ? file.length() : -1;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void deleteFile(String path) {
        new File(path).delete();
    }

    /** The path with its extension replaced by ext. */
    String withExtension(String path, String ext) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.length() - shortName(path).length()) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }

    /** An event: the line on stdout. */
    void event(String line, int id) {
        System.out.println(line);
    }

    /** s fit for one field of a comma-separated event line. */
    String eventField(String s) {
        if (s == null) {
            return "";
        }
        return s.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
    }
}
