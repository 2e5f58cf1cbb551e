/*
 * Uploads one local file as a multipart/form-data POST on its own thread, retries the connection
 * when opening it fails, and then either deletes the file or keeps it listed for a later retry. A
 * constructor stores the upload settings and stamps core.lastUploadTime. When core.retryFailed > 0
 * and the upload is not forced, it also appends a "name,path," pair to core.pendingUploads. run
 * picks a URL and fills placeholders in it and in the file name. It then opens the connection
 * through a retry ladder that can switch the https.protocols system property and shorten the path.
 * Finally it streams the two form parts and the file bytes and reads the response code. The static
 * protocol fields are shared by every instance, so a protocol that worked once is reused by later
 * uploads.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread that sends one local file as multipart/form-data (a text field, then the file part) and
 * afterwards deletes the file or lists it again in core.pendingUploads.
 */
public class HttpUploader extends Thread {

    /**
     * Shared program state, read and written by both the constructors and run; every constructor
     * sets it before anything else can touch it.
     */
    Core core;
    /**
     * Local path of the file to send. run falls back to fileName when this is empty, and the
     * deletion step uses it as the base for the sibling .wav/.mp3/.ogg/.gsm names.
     */
    String filePath;
    /**
     * Name used for the form part, the X-filename header and URL placeholders. run rewrites it
     * through core.shortName and placeholder substitution, so after run it may differ from what
     * the constructor stored.
     */
    String fileName;
    /**
     * Upload to the default URL. Unless forced, and when core.retryFailed > 0, the pair
     * "fileName,filePath," is appended to core.pendingUploads and settings.asynccfgsave is stamped; run removes the
     * pair only after a successful upload.
     */
    public HttpUploader(String filePath, String fileName, Core core, int mode, boolean forced) {
        // Each field is first reset to a known default and then assigned from the arguments, so
        // all four constructors leave the same set of fields defined even if a later step throws.
        try {
            this.filePath = "";
            this.fileName = "";
            // 3 is the default mode; only mode 2 allows run to delete the local file.
            this.mode = 3;
            this.useDefaultUrl = false;
            this.forced = false;
            this.target = "";
            this.callId = "";
            this.user = "";
            this.caller = "";
            this.called = "";
            this.core = core;

            setName("HTTPUp");
            useDefaultUrl = true;
            this.forced = forced;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;

            // The timestamp is taken when the uploader is built, not when run starts, so it marks
            // the request even if the thread is started later or never.
            this.core.lastUploadTime = Core.now();
            if (this.core.retryFailed > 0 && this.forced == false)
            {
                // The pair is "name,path," with a trailing comma, e.g. name "a.wav" and path
                // "/rec/a.wav" give "a.wav,/rec/a.wav,". run rebuilds exactly this string from the
                // same two fields to remove or re-add it.
                this.core.pendingUploads += this.fileName + "," + this.filePath + ",";
                this.core.settings.asynccfgsave = Core.now();
            }


        } catch (Throwable e) {
            // Any failure while setting up is only logged at level 2; the object is still returned
            // and run can be started on whatever fields were set.
            this.core.log(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Same as the first constructor, but it also stores call data. run uses that data to fill the
     * CALLID, USER, CALLER and CALLED placeholders and the X- headers. forced is never set here
     * and stays false, so any core.retryFailed > 0 appends the pending pair.
     */
    public HttpUploader(String filePath, String fileName, Core core, int mode, String callId, String user, String caller, String called) {
        try {
            this.filePath = "";
            this.fileName = "";
            this.mode = 3;
            this.useDefaultUrl = false;
            this.forced = false;
            this.target = "";
            this.callId = "";
            this.user = "";
            this.caller = "";
            this.called = "";
            this.core = core;

            setName("HTTPU4p");
            useDefaultUrl = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;

            // Same bookkeeping as the first constructor: the upload time is stamped and, with
            // core.retryFailed > 0, the pair is queued before run ever executes.
            this.core.lastUploadTime = Core.now();
            if (this.core.retryFailed > 0 && this.forced == false)
            {
                this.core.pendingUploads += this.fileName + "," + this.filePath + ",";
                this.core.settings.asynccfgsave = Core.now();
            }
        } catch (Throwable e) {
            this.core.log(2, "HTTPFileUpload ctor", e);
        }

    }

    /**
     * Uploads only to target. useDefaultUrl is false, so run never falls back to core.uploadUrl or
     * core.fallbackUrl and never deletes the file. forced is the field just reset to false, so any core.retryFailed
     * > 0 appends the pair.
     */
    public HttpUploader(String target, String filePath, String fileName, Core core) {
        try {
            this.filePath = "";
            this.fileName = "";
            this.mode = 3;
            this.useDefaultUrl = false;
            this.forced = false;
            this.target = "";
            this.callId = "";
            this.user = "";
            this.caller = "";
            this.called = "";
            this.core = core;

            // The thread name differs between constructors, which tells in thread dumps which form
            // created the upload.
            setName("HTTPUp2");
            useDefaultUrl = false;
            this.target = target;
            this.filePath = filePath;
            this.fileName = fileName;

            this.core.lastUploadTime = Core.now();
            if (this.core.retryFailed > 0 && forced == false)
            {
                this.core.pendingUploads += this.fileName + "," + this.filePath + ",";
                this.core.settings.asynccfgsave = Core.now();
            }
        } catch (Throwable e) {
            this.core.log(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Like the target constructor, but with an empty target. core comes from Core.instance() inside the
     * try, so the catch checks it for null before logging.
     */
    public HttpUploader(String filePath, String fileName) {
        this.core = null;
        this.filePath = "";
        this.fileName = "";
        this.mode = 3;
        this.useDefaultUrl = false;
        this.forced = false;
        this.target = "";
        this.callId = "";
        this.user = "";
        this.caller = "";
        this.called = "";
        try {
            // core is fetched here rather than passed in, so every use of core in this constructor
            // and in run relies on Core.instance() having succeeded.
            core = Core.instance();
            setName("HTTPUp2");
            this.useDefaultUrl = false;
            this.filePath = filePath;
            this.fileName = fileName;

            core.lastUploadTime = Core.now();
            if (core.retryFailed > 0 && this.forced == false)
            {
                core.pendingUploads += this.fileName + "," + this.filePath + ",";
                core.settings.asynccfgsave = Core.now();
            }

        } catch (Throwable e) {
            if (this.core != null) {
                this.core.log(2, "HTTPUpload ctor3", e);
            }
        }

    }
    /**
     * Only the value 2 lets run delete the file after the upload; the two-argument and target
     * constructors keep the default 3.
     */
    int mode;
    /**
     * When true, run falls back to core.uploadUrl and then core.fallbackUrl if target is empty. It
     * is also one of the conditions for deleting the local file.
     */
    boolean useDefaultUrl;
    /**
     * Set only by the first constructor. It skips the initial queueing in core.pendingUploads,
     * blocks re-queueing after a failure, and allows deletion when core.retryFailed < 2.
     */
    boolean forced;
    /**
     * Explicit upload URL. For the default-URL constructors it stays empty, and the event lines
     * written on failure report this field, not the URL actually used.
     */
    String target;
    String callId;
    String user;
    String caller;
    String called;
    /**
     * Static and shared by all uploader threads. It is set only after a successful upload and then
     * takes priority over core.tlsVersion for every later run.
     */
    static String lastProtocol = "";
    /**
     * Static, so the value written into https.protocols by one run is the starting point for the
     * next run when neither lastProtocol nor core.tlsVersion is set.
     */
    static String protocol = "";



    /**
     * Executed on the uploader thread. The outermost catch ensures no Throwable escapes the
     * thread; failures end up in core.log or core.event instead.
     */
    @Override
    public void run() { //uploads the file as multipart form data
        boolean ok = false;
        String pending = fileName + "," + filePath + ","; // the pair the constructor adds to core.pendingUploads

        try {
            try {
                core.trace("HTTPFileUpload");

                // A constructor may leave the path empty and pass the full path as the name; then
                // the name doubles as the path.
                if(filePath.length() < 1)
                {
                    filePath = fileName;
                }

                if(filePath.length() < 1)
                {
                    // Returning here also skips the file removal and the core.pendingUploads bookkeeping at
                    // the end of run.
                    return;
                }

                core.trace("http9");

                // A protocol confirmed by an earlier successful upload wins, then core.tlsVersion, then
                // the static value left by a previous run. TLSv1.2 is used only when all of these
                // are empty.
                if (lastProtocol.length() > 0) {
                    protocol = lastProtocol;
                } else if (core.tlsVersion.length() > 0) {
                    protocol = core.tlsVersion;
                } else if (protocol.length() < 1) {
                    protocol = "TLSv1.2";
                }
                // https.protocols is a JVM-wide system property, so the value chosen here also
                // applies to other HTTPS connections made after this point.
                Core.setSystemProperty("https.protocols", protocol);

                URLConnection connection = null;

                OutputStream output = null;
                PrintWriter writer = null;
                BufferedInputStream uploadfile = null;
                String charset = "UTF-8";
                String param = "filename";
                // The boundary is the hexadecimal text of the current millisecond count. It is
                // fixed for this run, so the same value appears in the Content-Type header and in
                // paramPart, filePart and closing.
                String boundary = Long.toHexString(System.currentTimeMillis());
                String CRLF = "\r\n"; // CRLF is something like: new-line.

                // step records how far the run got and is included in every error log, so the
                // failing point can be read from the log without a stack trace.
                int step = 2;
                // The default of 200 is overwritten by the real response code before it is
                // checked; if the code cannot be read, the exception skips the check entirely.
                int responseCode = 200;
                String urlString = "";

                try {
                    step = 3;

                    urlString = target;
                    // The URL is chosen in order: target first, then core.uploadUrl, then
                    // core.fallbackUrl. Each fallback is taken only while the URL is still empty
                    // and useDefaultUrl is true. With useDefaultUrl false and an empty target the
                    // URL stays empty and new URL fails in the retry loop.
                    if (urlString.length() < 1 && this.useDefaultUrl) {
                        urlString = core.uploadUrl;
                    }
                    if (urlString.length() < 1 && this.useDefaultUrl) {
                        urlString = this.core.fallbackUrl;
                    }
                    // The name used from here on is the core.shortName form of fileName, or of
                    // filePath when fileName is empty. If that yields nothing, the last path part
                    // of filePath is used.
                    if (fileName.length() < 1) {
                        fileName = this.core.shortName(filePath);
                    } else {
                        fileName = this.core.shortName(fileName);
                    }
                    if (fileName.length() < 1) {
                        fileName = this.core.lastPathPart(filePath);
                    }
                    step = 4;

                    int placeholderIndex = urlString.indexOf("FILENAME");
                    int placeholderLength = 8;
                    if (placeholderIndex < 0) {
                        placeholderIndex = urlString.indexOf("THEFILE");
                        placeholderLength = 7;
                    }
                    if (placeholderIndex >= 0) {
                        step = 5;
                        urlString = urlString.substring(0, placeholderIndex) + fileName + urlString.substring(placeholderIndex + placeholderLength);
                    }


                    // The order matters: DATETIME and DATE_TIME are replaced before DATE and TIME,
                    // otherwise DATE would consume the start of "DATETIME" and leave "TIME"
                    // behind. The second DATE check further down only fires if a DATE token is
                    // still present after the TIME and SERVER replacements.
                    if (urlString.indexOf("DATETIME") >= 0) {
                        urlString = this.core.replace(urlString, "DATETIME", Core.dateTime()); //date and time
                    }
                    if (urlString.indexOf("DATE_TIME") >= 0) {
                        urlString = this.core.replace(urlString, "DATE_TIME", Core.dateTime()); //date and time
                    }
                    if (urlString.indexOf("DATE") >= 0) {
                        urlString = this.core.replace(urlString, "DATE", Core.date());
                    }
                    if (urlString.indexOf("TIME") >= 0) {
                        urlString = this.core.replace(urlString, "TIME", Core.time());
                    }
                    if (urlString.indexOf("SERVER") >= 0) {
                        urlString = this.core.replace(urlString, "SERVER", this.core.setting(this.core.X(5343)));
                    }
                    if (urlString.indexOf("DATE") >= 0) {
                        urlString = this.core.replace(urlString, "DATE", Core.dateTime());
                    }
                    // Each call-data placeholder is replaced only when its value is non-empty;
                    // with an empty value the literal token stays in the URL.
                    if (this.callId.length() > 0 && urlString.indexOf("CALLID") >= 0) {
                        urlString = this.core.replace(urlString, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && urlString.indexOf("USER") >= 0) {
                        urlString = this.core.replace(urlString, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && urlString.indexOf("CALLER") >= 0) {
                        urlString = this.core.replace(urlString, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && urlString.indexOf("CALLED") >= 0) {
                        urlString = this.core.replace(urlString, "CALLED", this.called);
                    }
                    // The shared counter is incremented under the Core.class lock, so concurrent
                    // uploads each get a distinct number. It advances on every run that gets this
                    // far, whether or not the name contains COUNTER.
                    int counter;
                    synchronized (Core.class) {
                        counter = ++Core.uploadCounter;
                    }

                    // The same token rules as for the URL apply to the file name, plus COUNTER.
                    // E.g. "recCOUNTER.wav" with counter 7 becomes "rec" + Core.text(7) + ".wav".
                    if (fileName.indexOf("COUNTER") >= 0) {
                        fileName = this.core.replace(fileName, "COUNTER", Core.text(counter));
                    }
                    if (fileName.indexOf("DATETIME") >= 0) {
                        fileName = this.core.replace(fileName, "DATETIME", Core.dateTime());
                    }
                    if (fileName.indexOf("DATE_TIME") >= 0) {
                        fileName = this.core.replace(fileName, "DATE_TIME", Core.dateTime());
                    }
                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = this.core.replace(fileName, "DATE", Core.date());
                    }
                    if (fileName.indexOf("TIME") >= 0) {
                        fileName = this.core.replace(fileName, "TIME", Core.time());
                    }
                    if (fileName.indexOf("SERVER") >= 0) {
                        fileName = this.core.replace(fileName, "SERVER", this.core.setting(this.core.X(5343)));
                    }
                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = this.core.replace(fileName, "DATE", Core.dateTime());
                    }
                    if (this.callId.length() > 0 && fileName.indexOf("CALLID") >= 0) {
                        fileName = this.core.replace(fileName, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && fileName.indexOf("USER") >= 0) {
                        fileName = this.core.replace(fileName, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && fileName.indexOf("CALLER") >= 0) {
                        fileName = this.core.replace(fileName, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && fileName.indexOf("CALLED") >= 0) {
                        fileName = this.core.replace(fileName, "CALLED", this.called);
                    }


                    // Backslashes become forward slashes, and both quote characters become
                    // underscores, before the first connection attempt.
                    if (urlString.contains("\\")) {
                        urlString = this.core.replace(urlString, "\\", "/");
                    }
                    if (urlString.contains("'")) {
                        urlString = this.core.replace(urlString, "'", "_");
                    }
                    if (urlString.contains("\"")) {
                        urlString = this.core.replace(urlString, "\"", "_");
                    }
                    this.core.log(this.core.uploadLogLevel, "EVENT, http upload to: " + urlString + " from file: " + this.filePath + " (" + fileName + ")");


                    step = 6;
                    // The prefix check is case-sensitive: only "https" or "HTTPS" leads to
                    // core.useTlsVersion().
                    if (urlString.indexOf("https") == 0 || urlString.indexOf("HTTPS") == 0) {
                        this.core.useTlsVersion();
                    }

                    // The File object is used only to guess the MIME type from its name. The bytes
                    // are read later through a FileInputStream on filePath.
                    File binaryFile = new File(filePath);
                    String mimeType = "";
                    // The extension tests use indexOf > 0, so they match anywhere after the first
                    // character. E.g. "x.wav.txt" is still sent as audio/x-wav, and the first
                    // matching extension in the order wav, mp3, gsm, ogg wins.
                    if(fileName.indexOf(".wav") > 0)
                    {
                        mimeType = "audio/x-wav";
                    } else        if(fileName.indexOf(".mp3") > 0)
                    {
                        mimeType = "audio/mpeg";
                    } else     if(fileName.indexOf(".gsm") > 0)
                    {
                        mimeType = "audio/x-gsm";
                    } else    if(fileName.indexOf(".ogg") > 0)
                    {
                        mimeType = "audio/ogg";
                    }

                    if(mimeType.length() < 1)
                    {
                        try
                        {
                            // guessContentTypeFromName returns null for unknown names; that case,
                            // like an exception, falls through to application/octet-stream below.
                            mimeType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                        } catch (Throwable e) {}
                    }
                    if (mimeType == null || mimeType.length() < 1) {

                        mimeType ="application/octet-stream";
                    }

                    // The multipart text that writer sends around the file bytes; the fixed length
                    // of httpUploadMode 1 and 2 counts it too.
                    String paramPart = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"param\"" + CRLF + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + param + CRLF;
                    String filePart = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: " + mimeType + CRLF + "Content-Transfer-Encoding: binary" + CRLF + CRLF;
                    String closing = CRLF + "--" + boundary + "--" + CRLF;
                    // The byte count is taken in UTF-8 rather than as a character count, because
                    // fileName may hold non-ASCII characters that take more than one byte. A
                    // mismatch would make the fixed-length streaming mode reject the body.
                    long multipartLength = (paramPart + filePart + closing).getBytes(charset).length;

                    // retryStage moves through 0 (switch TLS version), 1 and 2 (no action), and 3
                    // (simplify the path). retryProtocol records whether stage 0 changed the
                    // protocol, so stage 3 can switch it again.
                    int retryStage = 0; //0: TLS version, 3: simplified path
                    boolean retryHttp = false;
                    boolean retryProtocol = false;
                    int trycount = 0;

                    step = 64310;
                    // Each pass builds a fresh connection and reaches getOutputStream. A
                    // successful open leaves the loop with break, and the body is written only
                    // after the loop.
                    while (trycount <= 4) {
                        try {
                            step = 64311;
                            // An output stream left from a failed attempt is closed before the
                            // next attempt, so each retry starts without an open request body.
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Throwable e) {
                                }
                                output = null;
                            }

                            if (connection != null) {
                                connection = null;
                            }

                            // Retry ladder, used only when trycount > 0. With no confirmed
                            // protocol, attempt 1 uses the start protocol, attempt 2 the switched
                            // TLS version (stage 0, then the retryStage++ after the ladder lifts it to 1), and attempt 3 runs
                            // stages 1 to 3 and may shorten the path. After that retryStage is 4
                            // and the catch rethrows. With lastProtocol already set, only two
                            // attempts happen. So retryStage, not trycount <= 4, is what ends the
                            // retries.
                            step = 64000;
                            if (trycount > 0) {
                                if (retryStage == 0) {
                                    if (lastProtocol.length() < 1) { //no protocol confirmed by an earlier upload yet
                                        step = 64001;

                                        String oldprotocol = protocol;
                                        // Switches between two settings. An empty, TLS, TLSv1.1 or
                                        // TLSv1.0 value becomes TLSv1.2, and anything else,
                                        // TLSv1.2 included, becomes TLS. retryProtocol is set only
                                        // when Core.setSystemProperty returns true; otherwise the ladder moves on to
                                        // the next stage.
                                        if (protocol.length() < 1 || protocol.equalsIgnoreCase("TLS") || protocol.equalsIgnoreCase("TLSv1.1") || protocol.equalsIgnoreCase("TLSv1.0")) {
                                            protocol = "TLSv1.2";
                                        } else {
                                            protocol = "TLS";
                                        }

                                        if (Core.setSystemProperty("https.protocols", protocol)) {
                                            this.core.log(5, "EVENT, retry with TLS version: " + protocol + " (old was: " + oldprotocol + ")");
                                            retryProtocol = true;
                                        } else {
                                            retryStage++;
                                        }
                                    } else {
                                        retryStage++;
                                    }
                                }
                                // Stages 1 and 2 have no action of their own; they only advance
                                // retryStage, so stage 3 is reached within the same attempt.
                                if (retryStage == 1) {
                                    retryStage++;
                                }
                                if (retryStage == 2) {
                                    step = 64002;
                                    retryStage++;
                                }

                                // Stage 3 runs only if the URL has a query, one of the listed
                                // special characters, or ends in an audio file name; otherwise the
                                // attempt just repeats with the same URL.
                                if (retryStage == 3) {
                                    step = 64004;

                                    //"][{}<>'\"^|
                                    if (urlString.contains("?") || urlString.contains("|") || urlString.contains("{") || urlString.contains("}") || urlString.contains("<") || urlString.contains(">") || urlString.contains("^") || urlString.contains("'") || urlString.contains("\"") || urlString.contains("\\") || urlString.contains("[") || urlString.contains("]") || urlString.endsWith(".wav") || urlString.endsWith(".mp3") || urlString.endsWith(".gsm") || urlString.endsWith(".ogg")) {
                                        step = 64005;
                                        if (retryHttp) {
                                            urlString = "https" + urlString.substring(4);
                                        }
                                        // When stage 0 switched the protocol, it is switched again
                                        // by the same rule here. E.g. TLSv1.2 went to TLS and now
                                        // goes back to TLSv1.2, while a start of TLSv1.1 goes to
                                        // TLSv1.2 and then to TLS. Unlike stage 0, the result of
                                        // setSystemProperty is not checked.
                                        if (retryProtocol) {
                                            if (protocol.length() < 1 || protocol.equalsIgnoreCase("TLS") || protocol.equalsIgnoreCase("TLSv1.1") || protocol.equalsIgnoreCase("TLSv1.0")) {
                                                protocol = "TLSv1.2";
                                            } else {
                                                protocol = "TLS";
                                            }
                                            Core.setSystemProperty("https.protocols", protocol);
                                        }

                                        int indexExtra;
                                        // The query is handed to core.before, and then each listed
                                        // special character is replaced through core.replace with
                                        // the extra true argument.
                                        if (urlString.contains("?")) {
                                            urlString = this.core.before(urlString, "?", true);
                                        }
                                        if (urlString.contains("\\")) {
                                            urlString = this.core.replace(urlString, "\\", "/", true);
                                        }
                                        if (urlString.contains("[")) {
                                            urlString = this.core.replace(urlString, "[", "_", true);
                                        }
                                        if (urlString.contains("]")) {
                                            urlString = this.core.replace(urlString, "]", "_", true);
                                        }
                                        if (urlString.contains("|")) {
                                            urlString = this.core.replace(urlString, "|", "_", true);
                                        }
                                        if (urlString.contains("{")) {
                                            urlString = this.core.replace(urlString, "{", "_", true);
                                        }
                                        if (urlString.contains("}")) {
                                            urlString = this.core.replace(urlString, "}", "_", true);
                                        }
                                        if (urlString.contains("<")) {
                                            urlString = this.core.replace(urlString, "<", "_", true);
                                        }
                                        if (urlString.contains(">")) {
                                            urlString = this.core.replace(urlString, ">", "_", true);
                                        }
                                        if (urlString.contains("'")) {
                                            urlString = this.core.replace(urlString, "'", "_", true);
                                        }
                                        if (urlString.contains("\"")) {
                                            urlString = this.core.replace(urlString, "\"", "_", true);
                                        }
                                        if (urlString.contains("^")) {
                                            urlString = this.core.replace(urlString, "^", "_", true);
                                        }
                                        if (urlString.endsWith(".wav") || urlString.endsWith(".mp3") || urlString.endsWith(".gsm") || urlString.endsWith(".ogg")) {
                                            indexExtra = urlString.lastIndexOf("/");
                                            if (indexExtra > 9) {
                                                urlString = urlString.substring(0, indexExtra);
                                            }
                                        }
                                        this.core.log(5, "EVENT, retry with changed http path: " + urlString);
                                    }
                                }
                                // Every retry attempt advances the stage once more, so after stage
                                // 3 retryStage reaches 4 and the next failure is rethrown.
                                retryStage++;
                                step = 64006;
                            }
                            step = 65000;

                            // A malformed URL, including an empty one, throws here and counts as a
                            // failed attempt like a connection error.
                            connection = new URL(urlString).openConnection();
                            step = 65001;
                            connection.setDoOutput(true);
                            step = 65002;
                            // Connect timeout is 10 seconds and read timeout 20 seconds, so one
                            // attempt can block for up to these limits before the retry logic sees
                            // the failure.
                            connection.setConnectTimeout(10000);

                            connection.setAllowUserInteraction(false);

                            connection.setReadTimeout(20000);
                            // The X- headers repeat the file name and call data for the server,
                            // independent of the multipart body; empty call fields are sent as
                            // empty headers.
                            connection.setRequestProperty("X-type", "fileupload");
                            connection.setRequestProperty("X-filename", fileName); //short name
                            connection.setRequestProperty("X-user", user);
                            connection.setRequestProperty("X-caller", caller);
                            connection.setRequestProperty("X-called", called);
                            connection.setRequestProperty("X-callid", callId);
                            connection.setRequestProperty("X-server", this.core.setting(this.core.X(5343)));

                            // The boundary here must match the one inside paramPart, filePart and
                            // closing, since all four come from the same variable.
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            step = 6007;
                            // The streaming mode must be chosen before getOutputStream connects. A
                            // failure while choosing it is only logged, and the body is still
                            // written in whatever mode the connection has.
                            try {

                                if (this.core.httpUploadMode != 0)
                                {
                                    if(this.core.httpUploadMode < 3)
                                    {
                                        // Mode 1 and 2 size the body as the file length plus
                                        // multipartLength. E.g. a 10485760-byte file in mode 1
                                        // gets a fixed length of 10485760 + multipartLength, while
                                        // a 1 MiB file in mode 1 keeps the default mode.
                                        long fileContentLength = this.core.fileLength(filePath);
                                        // 5242880 is 5 MiB. httpUploadMode = 2 fixes the length for any in-range size,
                                        // while other values below 3 do so only above 5 MiB.
                                        if(fileContentLength > 0 && fileContentLength < 2147483646)
                                        {
                                            if(this.core.httpUploadMode == 2 || fileContentLength > 5242880)
                                            {
                                                this.core.log(5, "EVENT, http set precalculated content length " + Core.text(fileContentLength) );
                                                ((HttpURLConnection) connection).setFixedLengthStreamingMode(fileContentLength + multipartLength);
                                            }
                                        } else
                                        {
                                            this.core.log(5, "EVENT, http (warn) content length was not preset " + Core.text(fileContentLength) );
                                        }

                                    } else if(this.core.httpUploadMode == 3 || this.core.httpUploadMode == 4)
                                    {
                                        boolean proceed = true;
                                        // -2 is the value logged in mode 4, which never reads the
                                        // file length.
                                        long fileContentLength = -2; //default
                                        if(this.core.httpUploadMode == 3)
                                        {
                                            fileContentLength = this.core.fileLength(filePath);
                                            // httpUploadMode = 3 streams chunked only from 5 MiB up, and 4 always
                                            // does, with 1 MiB chunks. 0 or any value above 4 leaves
                                            // the connection's default mode.
                                            if (fileContentLength < 5 * 1024 *1024)
                                            {
                                                proceed = false;
                                            }
                                        }
                                        if(proceed) //4 always chunked
                                        {
                                            this.core.log(5, "EVENT, http set chuned streaming " + Core.text(fileContentLength) );
                                            ((HttpURLConnection) connection).setChunkedStreamingMode(1024 * 1024);
                                        } else
                                        {
                                            this.core.log(5, "EVENT, http (warn) not set chuned streaming " + Core.text(fileContentLength) );
                                        }

                                    } //3,4: chunked streams

                                } // 0: default
                            } catch (Throwable e) {  this.core.log(5, "http apply httpuploadmode", e);
                            }
                            step = 65003;
                            // getOutputStream opens the connection, so connect, TLS and proxy
                            // failures surface here and drive the retry ladder.
                            output = connection.getOutputStream();
                            break;

                        } catch (Throwable e) {
                            // The log names step and trycount, so it shows whether the URL, the
                            // connection set-up or the stream opening failed, and on which
                            // attempt.
                            this.core.log(5, "upload error cannot open url oop: " + Core.text(step) + " at trycount: " + Core.text(trycount) + " url: " + urlString + " short: " + fileName, e);
                            // Retrying also stops at once when Core.stopAllRetries or core.stopRetries is true. The last
                            // failure is rethrown to the catch that logs "upload error1".
                            if (trycount < 4 && retryStage < 4 && Core.stopAllRetries == false && this.core.stopRetries == false) {
                                trycount++;
                            } else {
                                throw e;
                            }
                        }
                    }


                    step = 6003;
                    // autoFlush on PrintWriter acts only on println, printf and format, not on
                    // append, so each append below is followed by an explicit flush. That keeps
                    // the text parts ordered correctly with the raw file bytes written straight to
                    // output.
                    writer = new PrintWriter(new OutputStreamWriter(output, charset), true); // true = autoFlush, important!

                    // Send normal param.
                    step = 6004;
                    // The text field is sent first; its value is the literal parameter word, not
                    // the file name.
                    writer.append(paramPart).flush();

                    step = 6005;
                    step = 6006;
                    // The file part headers go out before the file is opened, so the request is
                    // already under way while core.waitForFile is called.
                    writer.append(filePart).flush();

                    this.core.waitForFile(filePath, 40000L);

                    uploadfile = new BufferedInputStream(new FileInputStream(filePath));
                    int bytesRead;
                    int bytesUploaded = 0;
                    step = 6008;
                    int buflen = 2048;
                    step = 11;
                    byte[] dataBuffer = new byte[buflen];


                    // The file is copied in 2 KiB blocks straight to the raw stream, bypassing the
                    // writer so the bytes are not re-encoded as text.
                    while ((bytesRead = uploadfile.read(dataBuffer)) != -1) { //2k blocks

                        output.write(dataBuffer, 0, bytesRead); //uploader write to http stream
                        bytesUploaded += bytesRead;
                    }

                    step = 6009;
                    try {
                        // Raw output is flushed before the closing boundary is appended through
                        // the writer, so the boundary lands after the last file byte.
                        output.flush();
                    } catch (Throwable e) {
                        this.core.log(5, "http upload flush a", e);
                    }
                    writer.append(closing).flush();
                    step = 6010;
                    try {

                        writer.flush();
                    } catch (Throwable e) {
                        this.core.log(5, "http upload flush b", e);
                    }

                    try {
                        output.flush();
                    } catch (Throwable e) {
                        this.core.log(5, "http upload flush c", e);
                    }


                    try
                    {
                        // If the code cannot be read, the upload fails like any other error.
                        responseCode = ((HttpURLConnection)connection).getResponseCode();
                        this.core.log(5, "EVENT, http response: " + Core.text(responseCode));
                    } catch (Throwable e) {
                        this.core.log(4, "http upload cannot obtain response code", e);
                        throw e;
                    }



                    step = 6011;
                    // Codes 400 to 699 count as failure; any other code, 3xx included, counts as
                    // success as long as file bytes were sent.
                    if(responseCode >= 400 && responseCode < 700)
                    {
                        this.core.event("VREC,-1,4,3," + urlString + ",server response code " + Core.text(responseCode) + ",AUTO", 230);
                        this.core.log(this.core.uploadLogLevel, "WARNING, http upload server response code is " + Core.text(responseCode) + " with data uploaded " + Core.text(bytesUploaded) + " bytes for http upload to: " + urlString + " from file: " + this.filePath + " (" + fileName + ")");
                    } else
                    {



                        // A response that is not an error but follows an empty file counts as
                        // failure, so ok stays false and the file can be kept for a retry.
                        if(bytesUploaded > 0)
                        {
                            ok = true;
                            if(protocol.length() > 0)
                            {
                                // Saving the protocol here makes later runs start with it and skip
                                // the TLS switching step.
                                lastProtocol = protocol;
                            }

                            // The pair is dropped by the name and path the constructor added;
                            // String.replace removes every occurrence.
                            if(this.core.retryFailed > 0 && this.core.pendingUploads.length() > 0)
                            {
                                this.core.pendingUploads = this.core.pendingUploads.replace(pending,"");
                                this.core.settings.asynccfgsave = Core.now();
                            }

                            this.core.event("VREC,-1,3,3," + urlString + ",uploaded " + Core.text(bytesUploaded) + " bytes,AUTO", 231);
                            this.core.log(this.core.uploadLogLevel, "EVENT, http upload finished successfully " + Core.text(bytesUploaded) + " bytes for http upload to: " + urlString + " from file: " + this.filePath + " (" + fileName + ")");
                        } else
                        {
                            this.core.event("VREC,-1,4,3," + urlString + ",no upload data,AUTO", 232);
                            this.core.log(this.core.uploadLogLevel, "WARNING, http no data uploaded " + Core.text(bytesUploaded) + " bytes for http upload to: " + urlString + " from file: " + this.filePath + " (" + fileName + ") to " + urlString);
                         }
                    }

                } catch (Throwable e) {
                    if(e != null)
                    {
                        // Both event variants report target, which is empty for uploads on the
                        // default URL; the actual URL appears only in the log line below.
                        this.core.event("VREC,-1,4,3," + this.core.eventField(target) + "," + this.core.eventField("upload error7 " + e.getMessage()) + ",AUTO", 233);
                    } else
                    {
                        this.core.event("VREC,-1,4,3," + this.core.eventField(target) + ",upload error6,AUTO", 234);
                    }
                    this.core.log(2, "http upload error1 to " + urlString + " (" + fileName + " " +Core.text(step) + ")", e);

                }
                // Cleanup runs after both success and a caught upload error: the file stream
                // first, then the HTTP output, then the writer that wraps it.
                try
                {
                    if (uploadfile != null)
                    {
                        try {
                        uploadfile.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (output != null)
                    {
                        try {
                            output.close();
                        } catch (Throwable e) {
                        }
                    }


                    if (writer != null)
                    {
                        try {
                            writer.close();
                        } catch (Throwable e) {
                        }
                    }

                    connection = null;
                    uploadfile = null;
                    output = null;
                    writer = null;
                } catch (Throwable e) {
                    this.core.log(5, "http upload close err " + fileName, e);
                }
            } catch (Throwable e) {
                // This catch handles failures outside the upload block, such as the first traces,
                // the protocol set-up or the cleanup bookkeeping, and reports them with separate
                // event codes.
                if(e != null)
                {
                    this.core.event("VREC,-1,4,3," + this.core.eventField(target) + "," + this.core.eventField("upload error x " + e.getMessage()) + ",AUTO", 235);
                } else
                {
                    this.core.event("VREC,-1,4,3," + this.core.eventField(target) + ",upload error x,AUTO", 236);
                }
                this.core.log(2, "http upload error4 " + fileName, e);
            }


            try
            {
                // Deletion needs useDefaultUrl and mode 2, so uploads made with the target or
                // two-argument constructors never delete the local file. Otherwise the file goes
                // on success, or when core.retryFailed < 1, or when forced with core.retryFailed < 2.
                if (this.useDefaultUrl && this.mode == 2 && (ok || this.core.retryFailed < 1 || (this.forced && this.core.retryFailed < 2)))
                {
                    this.core.log(5,"EVENT, removing local file " + this.filePath);

                    // Besides the uploaded path, the same path with each of the four audio
                    // extensions is deleted too, so converted copies next to the original are
                    // removed with it.
                    this.core.deleteFile(this.filePath);
                    this.core.deleteFile(this.core.withExtension(filePath,"wav"));
                    this.core.deleteFile(this.core.withExtension(filePath,"mp3"));
                    this.core.deleteFile(this.core.withExtension(filePath,"ogg"));
                    this.core.deleteFile(this.core.withExtension(filePath,"gsm"));
                    this.core.yI = "";

                } else
                {

                    // Kept for retry only when the upload failed, retries are enabled and it was
                    // not forced. A forced failure is never queued again.
                    if(!ok && this.core.retryFailed > 0 && this.forced == false)
                    {
                        this.core.log(5,"EVENT, not removing local file h on fail and later retry: " + this.filePath);

                        // Re-added as the constructor's "name,path," pair only if that exact pair
                        // is missing, so repeated failures don't keep growing core.pendingUploads.
                        if (!this.core.pendingUploads.contains(pending))
                        {
                            this.core.pendingUploads += pending;

                            this.core.settings.asynccfgsave = Core.now();
                        }
                    } else
                    {
                       // Reached after success without deletion, or when retries are off or the
                       // upload was forced; the log shows mode and core.deleteMode for tracing the
                       // decision.
                       this.core.log(5,"EVENT, not removing local file i on cfg keep (" + Core.text(this.mode) + " / " + Core.text(this.core.deleteMode) + ") " + this.filePath);
                    }
                }

            } catch (Throwable e) {
                this.core.log(2, "http upload error5 " + fileName, e);
            }


        } catch (Throwable e){
            // Last-resort catch for anything the inner handlers let through, such as a null core;
            // only a fixed marker is logged, not the exception.
            Core.logFatal("FATALCATCH: hv564ddsdhhh");


        }


    }



}
