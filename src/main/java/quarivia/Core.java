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
    static boolean p0;

    long lastUploadTime;
    int retryFailed;
    String pendingUploads = "";
    Settings settings = new Settings();
    String tlsVersion = "";
    String uploadUrl = "";
    String fallbackUrl = "";
    int httpUploadMode;
    int uploadLogLevel = 1;
    boolean u9;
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
            String name = args.length > at + 1 ? args[at + 1] : core.ag(file);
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

    static Core cZ() {
        return core;
    }

    static long di() {
        return System.currentTimeMillis();
    }

    /** Sets a JVM system property; false when the JVM refuses it. */
    static boolean U(String name, String value) {
        try {
            System.setProperty(name, value);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static String ai() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    static String ck() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static String t() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    static String ad(int number) {
        return Integer.toString(number);
    }

    static String case__2(long number) {
        return Long.toString(number);
    }

    /** Last-resort line, for when there is no core to log through. */
    static void aK(String line) {
        System.err.println(line);
    }

    /** Logs the line, time-stamped, on stderr when level is at or below logLevel. */
    void if__10(int level, String line) {
        if (level <= logLevel) {
            System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
        }
    }

    void if__12(int level, String line, Throwable e) {
        if__10(level, line + ": " + e);
    }

    void a(int level, String line, Throwable e) {
        if__12(level, line, e);
    }

    void cr(String point) {
        if__10(5, "trace " + point);
    }

    void cY(String point) {
        if__10(5, "trace " + point);
    }

    /** The short name after the last / or \, "" when the path ends in one. */
    String ag(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The last non-empty part of the path. */
    String aw(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].length() > 0) {
                return parts[i];
            }
        }
        return "";
    }

    String byte__9(String s, String find, String with) {
        return s.replace(find, with);
    }

    /** Replaces every occurrence of find when all, else the first. */
    String a(String s, String find, String with, boolean all) {
        int index = s.indexOf(find);
        if (all || index < 0) {
            return s.replace(find, with);
        }
        return s.substring(0, index) + with + s.substring(index + find.length());
    }

    /** The part of s before the first sep. */
    String do__22(String s, String sep, boolean b) {
        return s.substring(0, s.indexOf(sep));
    }

    /** The id of a hidden string: its digits, which name the setting that o reads. */
    String X(int id) {
        return Integer.toString(id);
    }

    /** The value of the setting of that name, "" when unset. */
    String o(String name) {
        return settings.getProperty(name, "");
    }

    /** Makes HTTPS connections use the TLS version in HttpUploader.protocol. */
    void cj() {
        try {
            SSLContext context = SSLContext.getInstance(HttpUploader.protocol);
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Throwable e) {
            if__12(4, "https cannot use " + HttpUploader.protocol, e);
        }
    }

    long bc(String path) {
        return new File(path).length();
    }

    /** Waits, at most ms, until the file exists and its length stops changing. */
    void new__12(String path, long ms) {
        File file = new File(path);
        long end = di() + ms;
        long length = -1;
        while (di() < end && !(file.exists() && file.length() == length)) {
            length = file.exists() ? file.length() : -1;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void case__11(String path) {
        new File(path).delete();
    }

    /** The path with its extension replaced by ext. */
    String g(String path, String ext) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.length() - ag(path).length()) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }

    /** An event: the line on stdout. */
    void byte__8(String line, int id) {
        System.out.println(line);
    }

    /** s fit for one field of a comma-separated event line. */
    String bS(String s) {
        if (s == null) {
            return "";
        }
        return s.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
    }
}
