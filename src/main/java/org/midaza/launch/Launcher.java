package org.midaza.launch;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.channels.Channels;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import sun.java2d.pipe.BufferedContext;
import sun.java2d.pipe.RenderQueue;
import sun.java2d.pipe.hw.BufferedContextProvider;

/**
 * Locates the runtime modules and launches the application core,
 * relaunching it in fresh classloaders when requested.
 */
public class Launcher
{

    //
    //---- Constants ----------------------------------------------------------
    //

    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    private static final int BUFSIZE = 8000;

    static private final String NEWLINE = System.getProperty("line.separator");


    //
    //---- Variables ----------------------------------------------------------
    //

    private static Set<JarFile> jarFiles = new HashSet<JarFile>();

    /**
     * The loader LauncherImpl is loaded from: the launcher's own loader at the start of each pass,
     * then the new core loader. It is cleared between passes so the old hierarchy can be
     * collected.
     */
    private static ClassLoader classLoader;

    /**
     * Held from the scan until the relaunch teardown, which waits for it to be garbage collected.
     */
    private static ClassLoader runtimeLoader;

    /**
     * Kept across passes. Set to "0.0.0" when no version could be read.
     */
    private static String runtimeVersion = "0.0.0";

    /**
     * Swing's shared owner frame, disposed before each relaunch.
     */
    private static Window sharedOwnerFrame;

    /**
     * The lower-cased platform text from the first platform-specific module name. Later names must
     * agree with it.
     */
    private static String platform;

    /**
     * The directory the platform module came from, preferring launcherDir.
     */
    private static File platformDir;

    private static File launcherDir;

    /**
     * The first error of the current pass. It is passed to LauncherImpl rather than stopping the
     * launch.
     */
    private static String launchError;


    //
    //---- Private classes ----------------------------------------------------
    //

    /**
     * The DummyReader class is a Reader whose methods throw an IOException.
     */
    private static class DummyReader extends Reader
    {
        public int read(char cbuf[], int off, int len) throws IOException
        {
            throw new IOException("DummyReader: read not supported");
        }

        public void close() throws IOException
        {
            throw new IOException("DummyReader: close not supported");
        }
    }

    /**
     * The ConsoleReader class is a BufferedReader that gets character
     * input from the OS console (command window or similar), even when
     * standard input is used by the calling program.
     */
    private static class ConsoleReader extends BufferedReader
    {
        //
        // member variables

        private ConsoleThread consoleThread;

        /**
         * The pending request. It stays set across an interrupted wait, so the next readLine waits
         * for the same line instead of queueing a second one.
         */
        private ConsoleRequest request;


        //
        // constructor

        public ConsoleReader(ConsoleThread consoleThread)
        {
            // With the DummyReader base, any inherited method that reaches the wrapped reader
            // fails with an IOException. Only readLine is served, and it goes through the console
            // thread.
            super(new DummyReader());
            this.consoleThread = consoleThread;
        }


        //
        // public instance methods

        public int read() throws IOException
        {
            throw new IOException("ConsoleReader: read not supported");
        }

        public int read(char cbuf[], int off, int len) throws IOException
        {
            throw new IOException("ConsoleReader: read not supported");
        }

        /**
         * Synchronized, so only one request per reader is in flight. Returns null at end of input,
         * as BufferedReader.readLine does. A failure on the console thread is rethrown wrapped,
         * and IOException, RuntimeException and other throwables stay in separate types.
         */
        public synchronized String readLine() throws IOException
        {
            if (request == null)
            {
                request = new ConsoleRequest();
                consoleThread.submitRequest(request);
            }

            try
            {
                request.awaitCompletion();
            }
            catch (InterruptedException e)
            {
                // should never occur
                return null;
            }

            Throwable throwable = request.getThrowable();
            String userInput = request.getUserInput();
            // Cleared before any rethrow, so a failed read is reported once and the next call
            // submits a new request.
            request = null;
            if (throwable == null)
            {
                return userInput;
            }

            if (throwable instanceof IOException)
            {
                throw(new IOException(throwable));
            }
            else
            if (throwable instanceof RuntimeException)
            {
                throw(new RuntimeException(throwable));
            }
            else
            {
                throw(new Error(throwable));
            }
        }

        public long skip(long n) throws IOException
        {
            throw new IOException("ConsoleReader: skip not supported");
        }

        public boolean ready() throws IOException
        {
            throw new IOException("ConsoleReader: ready not supported");
        }

        public boolean markSupported()
        {
            return false;
        }

        public void mark(int i) throws IOException
        {
            throw new IOException("ConsoleReader: mark not supported");
        }

        public void reset() throws IOException
        {
            throw new IOException("ConsoleReader: reset not supported");
        }

        public void close() throws IOException
        {
            throw new IOException("ConsoleReader: close not supported");
        }

    }

    /**
     * The ConsoleThread class is responsible for reading all requests for
     * user input from the OS console (command window or similar), even when
     * standard input is used by the calling program.
     */
    private static class ConsoleThread extends Thread
    {
        //
        // member variables

        private InputStream consoleInput;

        private ArrayList<ConsoleRequest> requests = new ArrayList<ConsoleRequest>();


        //
        // constructor

        public ConsoleThread(InputStream consoleInput)
        {
            this.consoleInput = consoleInput;
            // Daemon, so a thread blocked on console input never keeps the JVM alive.
            setDaemon(true);
        }


        //
        // public instance methods

        public void run()
        {
            // Created on the first request, so nothing is read from the console until input is
            // asked for.
            BufferedReader consoleReader = null;

            while (true)
            {
                ConsoleRequest request;

                synchronized(this)
                {
                    while (requests.size() == 0)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt ends the thread. Queued requests are then never
                            // completed.
                            return;
                        }
                    }

                    // Requests are served in submission order.
                    request = requests.remove(0);
                }

                if (consoleReader == null)
                {
                    InputStream inputStream = consoleInput;
                    if (inputStream == null)
                    {
                        // With no stream supplied, the process standard input descriptor is read
                        // through its own channel. This does not depend on System.in, which the
                        // calling program may replace or read itself.
                        inputStream = Channels.newInputStream((new FileInputStream(FileDescriptor.in)).getChannel());
                    }
                    consoleReader = new BufferedReader(new InputStreamReader(inputStream));
                }
                try
                {
                    // Any throwable, errors included, is handed back to the waiting reader instead
                    // of ending this thread.
                    request.setUserInput(consoleReader.readLine());
                }
                catch (Throwable t)
                {
                    request.setThrowable(t);
                }
                // Signalled only after the input or the throwable has been stored. The
                // synchronized setters and this call make both visible to the waiting thread.
                request.notifyCompletion();
            }
        }

        public synchronized void submitRequest(ConsoleRequest request)
        {
            requests.add(request);
            // A single consumer thread waits on this monitor, so notify is enough.
            notify();
        }

    }

    /**
     * The ConsoleRequest class represents a single request for a line of
     * user input from the OS console (command window or similar), even
     * when standard input is used by the calling program.
     */
    private static class ConsoleRequest
    {
        //
        // member variables

        private String userInput;

        private Throwable throwable;

        private boolean complete;


        //
        // constructor

        public ConsoleRequest()
        {
        }


        //
        // public instance methods

        public synchronized String getUserInput()
        {
            return userInput;
        }

        public synchronized void setUserInput(String userInput)
        {
            this.userInput = userInput;
        }

        public synchronized Throwable getThrowable()
        {
            return throwable;
        }

        public synchronized void setThrowable(Throwable throwable)
        {
            this.throwable = throwable;
        }

        public synchronized void awaitCompletion() throws InterruptedException
        {
            // Loops to absorb spurious wakeups. complete is never reset, so a request serves one
            // line only.
            while (!complete)
                wait();
        }

        public synchronized void notifyCompletion()
        {
            complete = true;
            notify();
        }

    }

    /**
     * The ZipJarURLStreamHandlerFactory class resolves "zipjar" URLs.
     */
    private static class ZipJarURLStreamHandlerFactory implements URLStreamHandlerFactory {
      public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null leaves every other protocol to the JVM's built-in handlers.
        if (protocol.equals("zipjar"))
          return new ZipJarURLStreamHandler();
        else
          return null;
      }
    }

    /**
     * The ZipJarURLStreamHandler class resolves "zipjar" URLs.
     */
    private static class ZipJarURLStreamHandler extends URLStreamHandler {

      protected URLConnection openConnection(URL url) throws IOException {

        // The path holds the jar: URL built by parseURL, so this opens a standard jar connection.
        // Its JarFile is recorded so closeJarFiles can close it before a relaunch.
        URLConnection conn = new URL(url.getPath()).openConnection();
        if (conn instanceof JarURLConnection) {
          JarFile jarFile = ((JarURLConnection)conn).getJarFile();
          synchronized (jarFiles) {
            jarFiles.add(jarFile);
          }
        }
        return conn;
      }

      protected void parseURL(URL url, String spec, int start, int limit) {
        // Stores the spec as a jar: URL in the path, with every "?/" turned into "!/". For
        // example, "zipjar:file:/a/app.jar?/x/y.class" gets the path
        // "jar:file:/a/app.jar!/x/y.class". start and limit exclude the "zipjar:" scheme.
        setURL(url, "zipjar", "", -1, null, null, "jar:" +
          spec.substring(start, limit).replace("?/", "!/"), null, null);
      }
    }


    //
    //---- Static methods -----------------------------------------------------
    //

    /**
     * Run the application.
     *
     * @param  args  the program arguments
     */
    public static void main(String[] args)
    {
        Properties initProperties = new Properties();
        // The same "midaza-*" key that doLaunch uses to find the runtime jar.
        initProperties.setProperty(".mainModule", "midaza-*");
        launch(args, initProperties, "midaZa", null, null);
    }

    /**
     * Run the application.
     *
     * @param args             the program arguments
     * @param initProperties   properties used to determine the runtime version
     *                         and to locate needed files
     * @param appName          the name of the application
     * @param consoleInput     the stream providing console input
     * @param consoleOutput    stream providing console output
     */
    public static void launch(String[] args, Properties initProperties,
      String appName, InputStream consoleInput, PrintStream consoleOutput)
    {

        // disable known controls that might cause memory leaks
        System.setProperty("swing.bufferPerWindow", "false");
        System.setProperty("sun.java2d.d3d", "false");

        // Each warm-up below catches Throwable, so a missing display or toolkit does not stop the
        // launch. These Swing singletons are touched here, before any core classloader exists.
        try
        {
            ToolTipManager.sharedInstance();
        }
        catch (Throwable t)
        {
        }

        try
        {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            new ImageIcon(image);
        }
        catch (Throwable t)
        {
        }

        try
        {
            JPanel panel = new JPanel();
            JPopupMenu popupMenu = new JPopupMenu();
            PopupFactory.getSharedInstance().getPopup(panel, popupMenu, 0, 0).hide();
        }
        catch (Throwable t)
        {
        }

        // register a zipjar protocol handler
        URL.setURLStreamHandlerFactory(new ZipJarURLStreamHandlerFactory());

        // console input is read on a separate thread
        ConsoleThread consoleThread = new ConsoleThread(consoleInput);
        // The reader and its thread are created once and shared by every pass. The zipjar stream
        // handler factory above is installed once as well, because the JVM accepts only one
        // factory.
        ConsoleReader consoleReader = new ConsoleReader(consoleThread);
        consoleThread.start();

        // Each pass launches the core once. Only a true result from doLaunch leads to the teardown
        // below and another pass.
        while (true)
        {

            // create a dialog and save its shared owner frame
            try
            {
                // A JDialog without an owner is parented to Swing's hidden shared owner frame. The
                // frame is captured here so it can be disposed before the next pass.
                JDialog dialog = new JDialog();
                sharedOwnerFrame = SwingUtilities.getWindowAncestor(dialog);
                dialog.dispose();
            }
            catch (Throwable t)
            {
            }

            // initialize static variable values
            platform = null;
            // These statics carry state from the previous pass. platform and platformDir are
            // assigned only while platform is null, so they must be cleared before each scan.
            platformDir = null;
            launcherDir = null;
            launchError = null;

            // run the launcher core, starting from the launcher's own classloader
            classLoader = Launcher.class.getClassLoader();
            // On non-Android platforms doLaunch replaces classLoader with a new core loader. A
            // false result ends the loop, and launch returns.
            if (!doLaunch(args, initProperties, appName, consoleReader, consoleOutput))
            {
                break;
            }

            // unpin the current classloader hierarchy for garbage collection
            classLoader = null;

            // close any open jar files
            try
            {
                // reportError exits, so a jar that cannot be closed ends the process instead of
                // relaunching.
                closeJarFiles(appName);
            }
            catch (LauncherException e)
            {
                reportError(e.getMessage(), appName);
            }

            // unpin top-level swing/awt named objects for garbage collection
            // (as best we can since there are no API controls that always work)
            try
            {
                if (sharedOwnerFrame != null)
                {
                    GraphicsConfiguration graphicsConfiguration = sharedOwnerFrame.getGraphicsConfiguration();
                    // Only accelerated configurations provide a buffered context. It is
                    // invalidated under the render queue lock, and the lock is released in finally
                    // so a failing invalidation cannot leave the queue locked.
                    if (graphicsConfiguration instanceof BufferedContextProvider)
                    {
                        BufferedContext context = ((BufferedContextProvider)graphicsConfiguration).getContext();
                        RenderQueue renderQueue = context.getRenderQueue();
                        renderQueue.lock();
                        try
                        {
                            context.invalidateContext();
                        }
                        finally
                        {
                            renderQueue.unlock();
                        }
                    }
                    // dispose releases the frame's resources and removeNotify its native peer.
                    // Clearing the field drops the last reference held here.
                    sharedOwnerFrame.dispose();
                    sharedOwnerFrame.removeNotify();
                    sharedOwnerFrame = null;
                }
            }
            catch (Throwable t)
            {
            }

            // unpin the platform-dependent runtime classloader hierarchy
            // in order to do the reload
            WeakReference ref = new WeakReference(runtimeLoader);
            runtimeLoader = null;

            // force garbage collection and wait for it to finish
            int counter = 0;
            while (true)
            {
                try
                {
                    // The allocation asks for GC_CHUNKCOUNT arrays of GC_CHUNKSIZE ints each and
                    // is expected to fail with OutOfMemoryError. The JVM clears softly reachable
                    // objects before throwing that error, so soft references into the old
                    // classloaders are dropped. Reaching the next line means the allocation
                    // succeeded and that clearing did not happen.
                    final int GC_CHUNKCOUNT = 1024;
                    final int GC_CHUNKSIZE = 536870904;
                    int[][] chunks = new int[GC_CHUNKCOUNT][];
                    for (int i = 0; i < chunks.length; i++)
                    {
                        chunks[i] = new int[GC_CHUNKSIZE];
                    }
                    System.err.println("Launcher: unable to clear soft references");
                }
                catch (OutOfMemoryError e)
                {
                }
                System.gc();
                // The loop ends only once the old runtime classloader has been collected. If
                // runtimeLoader was already null, as on Android, it ends on the first pass. On the
                // 21st failed check (counter reaches 20) dumps are written and reportError exits
                // the process, so a relaunch never goes ahead while the old loader is still
                // reachable. With the 200 ms sleep that is about four seconds plus collection
                // time.
                if (ref.get() == null)
                {
                    break;
                }
                else
                if (counter++ == 20)
                {
                    String dumpMessage = null;
                    String dumpFilename = createHeapDump(appName, initProperties);
                    if (dumpFilename != null)
                    {
                        System.err.println("Launcher: created heap dump " + dumpFilename);
                        dumpMessage = "see " + dumpFilename;
                    }

                    dumpFilename = writeThreadDump(appName, initProperties);
                    if (dumpFilename != null)
                    {
                        System.err.println("Launcher: created thread dump " + dumpFilename);
                        if (dumpMessage != null)
                            dumpMessage += "\n and " + dumpFilename;
                        else
                            dumpMessage = "see " + dumpFilename;
                    }

                    if (dumpMessage != null)
                        reportError("Relaunch failed: " + dumpMessage, appName);
                    else
                        reportError("Relaunch failed", appName);
                }
                try { Thread.sleep(200); } catch (InterruptedException e) {}
            }

            // mark the next launch as a relaunch
            initProperties.setProperty(".relaunch", "true");
        }

    }

    /**
     * Returns whether or not the platform is the Macintosh OSX.
     *
     * @return  true iff the platform is the Macintosh OSX
     */
    public static boolean isMacOSX()
    {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Mac OS X");
    }

    /**
     * Returns whether or not the platform is Windows.
     *
     * @return  true iff the platform is Windows
     */
    public static boolean isWindows()
    {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }

    /**
     * Get the directory containing the jar file from which a class was loaded.
     *
     * @param  clazz  the class
     *
     * @return  the directory of the class's jar file
     */
    public static File getLauncherDir(Class clazz) throws LauncherException
    {
        // check that a jar file is being used
        String classResource = clazz.getName().replace('.', '/') + ".class";
        // The class needs a class loader. A class from the bootstrap loader has none.
        ClassLoader classLoader = clazz.getClassLoader();
        URL url = classLoader.getResource(classResource);
        if (url != null)
        {
            String jarURL = url.toString();
            if (jarURL.startsWith("jar:"))
            {
                // For example, "jar:file:/a/b/launcher.jar!/org/midaza/launch/Launcher.class"
                // gives "file:/a/b/launcher.jar" between index 4 and the '!', and the result is
                // /a/b. A class loaded from a plain directory yields a "file:" URL and is rejected
                // below.
                int trim_index = jarURL.indexOf("!", 4);
                if (trim_index != -1)
                {
                    // convert this jar URL into a jar File
                    String filePath = jarURL.substring(4, trim_index);
                    File launcherJarFile = null;
                    try
                    {
                        // Parsing as a URI decodes escapes such as %20. File(URI) accepts only
                        // absolute file: URIs.
                        launcherJarFile = new File(new URI(filePath));
                    }
                    catch (Exception e)
                    {
                        throw new LauncherException("Incorrect launcherJarURL: " + filePath);
                    }
                    return launcherJarFile.getParentFile();
                }

                throw new LauncherException("Incorrect jar URL: " + jarURL);
            }

            throw new LauncherException("Incorrect jar URL: " + jarURL);
        }

        throw new LauncherException("Resource not found: " + classResource);
    }

    /**
     * Get the libExt directory.
     *
     * @param  launcherProperties  the Launcher properties
     *
     * @return  the libExt directory, or null if none set
     */
    public static File getLibExtDir(Properties launcherProperties)
    {
        // check for a libExt dir property setting
        File libExtDir = null;
        // Returns null when ".libExtDir" is unset, names an existing non-directory, or cannot be
        // created. A missing directory is created along with its parents.
        String dirName = launcherProperties.getProperty(".libExtDir");
        if (dirName != null)
        {
            libExtDir = new File(dirName);

            // validate the libExt dir, create it if needed
            if (libExtDir.exists())
            {
                if (!libExtDir.isDirectory())
                    libExtDir = null;
            }
            if (libExtDir != null && !libExtDir.exists())
            {
                libExtDir.mkdirs();
            }
        }

        // return result
        if (libExtDir != null && !libExtDir.isDirectory())
            libExtDir = null;
        return libExtDir;
    }

    /**
     * Get the configuration directory.
     *
     * @param  launcherProperties  the Launcher properties
     *
     * @return  the configuration directory, or null if none set
     */
    public static File getConfigDir(Properties launcherProperties)
    {
        // check for a config dir property setting
        File configDir = null;
        // Same rules as getLibExtDir, applied to the ".configDir" property.
        String dirName = launcherProperties.getProperty(".configDir");
        if (dirName != null)
        {
            configDir = new File(dirName);

            // validate the config dir, create it if needed
            if (configDir.exists())
            {
                if (!configDir.isDirectory())
                    configDir = null;
            }
            if (configDir != null && !configDir.exists())
            {
                configDir.mkdirs();
            }
        }

        // return result
        if (configDir != null && !configDir.isDirectory())
            configDir = null;
        return configDir;
    }

    /**
     * Check for the presence of a system property.
     *
     * @param key  the property key
     *
     * @return  the property value
     */
    public static String getSystemProperty(String key) throws LauncherException
    {
        String value = System.getProperty(key);
        // An empty value counts as missing, as in getEnv.
        if (value != null && !"".equals(value))
            return value;
        throw new LauncherException("System property not found: " + key);
    }

    /**
     * Check for the presence of an environment variable.
     *
     * @param key  the property key
     *
     * @return  the property value
     */
    public static String getEnv(String key) throws LauncherException
    {
        String value = System.getenv(key);
        if (value != null && !"".equals(value))
            return value;
        throw new LauncherException("Environment variable not found: " + key);
    }

    /**
     * Get the default path of the "libext" directory that sits beside
     * a "lib" directory.
     *
     * @param runtimeDir  the "lib" directory
     *
     * @return  the default path to the libext directory, or null if none
     */
    public static String getDefaultLibExtDir(File runtimeDir)
    {
        // Only an exact, case-sensitive "lib" name qualifies. "/x/lib" gives "/x/libext", and
        // anything else gives null.
        if ("lib".equals(runtimeDir.getName()))
        {
            File jdkDir = runtimeDir.getParentFile();
            if (jdkDir != null)
            {
                File libExtDir = new File(jdkDir, "libext");
                return libExtDir.getPath();
            }
        }
        return null;
    }

    /**
     * Display an error message.
     *
     * @param  errorMessage  the error message
     * @param  shortName     the short name of the application
     */
    public static void reportError(String errorMessage, String shortName)
    {
        // make the first character of the error message lower case
        String lowerCaseMessage =
          errorMessage.substring(0, 1).toLowerCase() +
          errorMessage.substring(1);

        // report to console
        try
        {
            // This method never returns, because it always ends with System.exit(1), and callers
            // rely on that. errorMessage must be non-empty, since substring(0, 1) throws on an
            // empty string. Only the console line has its first character lower-cased.
            System.err.println(shortName + ": " + lowerCaseMessage);
        }
        catch (Throwable t)
        {
        }

        // report to dialog
        try
        {
            // Caught so that a headless JVM still reaches the exit below.
            LauncherUI.reportErrorUI(errorMessage, shortName);
        }
        catch (Throwable t)
        {
        }

        // exit with an error indicator
        System.exit(1);
    }

    /**
     * Close all open jar files.
     */
    public static void closeJarFiles(String shortName) throws LauncherException
    {
        // Locked on the same set the zipjar handler adds to.
        synchronized (jarFiles)
        {
            // Stops at the first file that fails to close, without clearing the set, so the files
            // after it stay open and listed.
            for (JarFile jarFile : jarFiles)
            {
                try
                {
                    jarFile.close();
                }
                catch (IOException e)
                {
                    throw new LauncherException("Problem closing " + jarFile.getName() + ": " + e);
                }
            }
            jarFiles.clear();
        }
    }

    /**
     * Run the core part of the launcher.
     *
     * @param args            the program arguments
     * @param initProperties  properties to help identify the runtime version
     * @param appName         the name of the application
     * @param consoleReader   the reader providing console input
     * @param consoleOutput   stream providing console output, or null if none
     *
     * @return  true if the launch is to be repeated, false if complete
     */
    private static boolean doLaunch(String[] args, Properties initProperties,
      String appName, ConsoleReader consoleReader, PrintStream consoleOutput)
    {
        // Stays false on every path that does not reach the core call. Those paths end in
        // reportError, which exits.
        boolean retry = false;

        // initialize package and module data structures
        ArrayList<File> packageFiles = new ArrayList<File>();
        Map<String, File> moduleMap = new HashMap<String, File>();
        ArrayList<File> compatibleModuleFiles = new ArrayList<File>();

        // On Android no module scan is done. classLoader stays the launcher's own loader, the
        // lists stay empty and runtimeVersion keeps its previous value.
        if (!isAndroid())
        {

            // check for a libExt directory
            String launchError_save = null;
            File libExtDir = Launcher.getLibExtDir(initProperties);
            if (libExtDir != null)
            {
                // process any libExt updates
                processUpdates(libExtDir);
                // Updates are applied before scanning, so renamed files are picked up. If they
                // fail, libExt is left out of this pass and the error is held back. It is restored
                // only if nothing else failed.
                if (launchError != null)
                {
                    // inactivate the libExt directory
                    libExtDir = null;

                    // save the error
                    launchError_save = launchError;
                    launchError = null;
                }
            }

            // set up the package file list
            try
            {
                // reportError exits, so launcherDir is set past this point.
                launcherDir = Launcher.getLauncherDir(Launcher.class);
            }
            catch (LauncherException e)
            {
                reportError(e.getMessage(), appName);
            }
            // launcherDir packages come first and libExt packages second. That order settles ties
            // in findModules and name clashes in extensionsMap.
            findPackages(launcherDir, packageFiles);
            if (libExtDir != null)
            {
                findPackages(libExtDir, packageFiles);
            }

            // set up the module list
            for (int i = 0; i < packageFiles.size(); i++)
            {
                try
                {
                    findModules(packageFiles.get(i), moduleMap, compatibleModuleFiles);
                }
                catch (LauncherException e)
                {
                    reportError(e.getMessage(), appName);
                }
            }

            // work out what jar files are needed
            File midazaFile = null;
            if (launchError == null)
            {
                // "midaza-*" is the key getModuleKey produces for a runtime jar such as
                // "midaza-0.7.1.jar".
                midazaFile = moduleMap.get("midaza-*");
                if (midazaFile == null)
                {
                    launchError = "Runtime jar not found";
                }
            }

            // repeat without libext if we got an error and libext has been used
            if (launchError != null)
            {
                // Without libExt there is nothing to fall back to. With it, the scan is redone
                // over launcherDir alone. If that succeeds, the first pass's error is put back, so
                // the core still receives it.
                if (libExtDir == null)
                {
                    Launcher.reportError(launchError, appName);
                }
                else
                {
                    // save the error
                    String launchError_save2 = launchError;
                    launchError = null;

                    // set up the package file list
                    ArrayList<File> packageFiles2 = new ArrayList<File>();
                    findPackages(launcherDir, packageFiles2);

                    // set up the module list
                    Map<String, File> moduleMap2 = new HashMap<String, File>();
                    ArrayList<File> compatibleModuleFiles2 = new ArrayList<File>();
                    for (int i = 0; i < packageFiles2.size(); i++)
                    {
                        try
                        {
                            findModules(packageFiles2.get(i), moduleMap2, compatibleModuleFiles2);
                        }
                        catch (LauncherException e)
                        {
                            reportError(e.getMessage(), appName);
                        }
                    }

                    // work out what jar files are needed
                    if (launchError != null)
                    {
                        Launcher.reportError(launchError, appName);
                    }
                    else
                    {
                        midazaFile = moduleMap2.get("midaza-*");
                        if (midazaFile == null)
                        {
                            Launcher.reportError("Runtime jar not found", appName);
                        }
                        launchError = launchError_save2;

                        // hand on the scan without libExt
                        packageFiles = packageFiles2;
                        moduleMap = moduleMap2;
                        compatibleModuleFiles = compatibleModuleFiles2;
                    }
                }
            }

            // restore the original error if necessary
            if (launchError == null)
                launchError = launchError_save;

            // set up the runtime version number property
            runtimeVersion = getModuleVersion(midazaFile.getName());
            // Every path above that could leave midazaFile null ends in reportError, so it is set
            // here. A name with no readable version falls back to "0.0.0" and records an error,
            // unless one is already set.
            if (runtimeVersion == null)
            {
                if (launchError == null)
                    launchError = "Runtime version not available";
                runtimeVersion = "0.0.0";
            }
            // Published so the core can read the runtime version.
            initProperties.setProperty(".runtimeVersion", runtimeVersion);

            // load the runtime and core classes into classloaders
            URL[] runtimeUrls = new URL[1];
            try
            {
                runtimeUrls[0] = midazaFile.toURI().toURL();
            }
            catch (Exception e)
            {
                Launcher.reportError("Incorrect URL format for runtime jar " + midazaFile, appName);
            }
            // Both loaders receive the same runtime jar URL, and the core loader is given
            // runtimeLoader. runtimeLoader is the loader the relaunch loop waits to see collected.
            runtimeLoader = new RuntimeClassLoader(runtimeUrls, classLoader);
            classLoader = new CoreClassLoader(runtimeUrls, runtimeLoader);
        }

        // call the LauncherImpl launch method
        try
        {
            Class launcherImplClass = classLoader.loadClass("org.midaza.core.LauncherImpl");
            // compareVersion compares number by number. Versions before 0.6.118 get the older
            // signature, which takes an extensions map in place of the package file list.
            if (compareVersion("0.6.118", runtimeVersion) > 0)
            {
                Method method = launcherImplClass.getDeclaredMethod("launch",
                  new Class[] {String[].class, Properties.class, BufferedReader.class, PrintStream.class, Map.class, Map.class, ArrayList.class, String.class});

                // set up the Extensions Map object
                Map<String, File> extensionsMap = new HashMap<String, File>();
                for (int i = 0; i < packageFiles.size(); i++)
                {
                    File packageFile = packageFiles.get(i);
                    // Keys are lower-cased file names. A libExt package with the same name as a
                    // launcherDir package replaces it, because libExt entries come later in the
                    // list.
                    extensionsMap.put(packageFile.getName().toLowerCase(), packageFile);
                }

                // do the call
                retry = (Boolean)method.invoke(null,
                  new Object[] {args, initProperties, consoleReader, consoleOutput, extensionsMap, moduleMap, compatibleModuleFiles, launchError});
            }
            else
            {
                Method method = launcherImplClass.getDeclaredMethod("launch",
                  new Class[] {String[].class, Properties.class, BufferedReader.class, PrintStream.class, ArrayList.class, Map.class, ArrayList.class, String.class});
                // The core's result decides whether launch runs another pass.
                retry = (Boolean)method.invoke(null,
                  new Object[] {args, initProperties, consoleReader, consoleOutput, packageFiles, moduleMap, compatibleModuleFiles, launchError});
            }
        }
        catch (ClassNotFoundException e)
        {
            Launcher.reportError("Class not found: org.midaza.core.LauncherImpl", appName);
        }
        catch (NoSuchMethodException e)
        {
            Launcher.reportError("Method not found: LauncherImpl.launch", appName);
        }
        catch (IllegalAccessException e)
        {
            Launcher.reportError("Error calling LauncherImpl.launch: " + e, appName);
        }
        catch (Throwable t)
        {
            // Any other failure, including one thrown inside the invoked method and wrapped in
            // InvocationTargetException, prints a stack trace before exiting.
            t.printStackTrace();
            Launcher.reportError("Error calling LauncherImpl.launch: " + t, appName);
        }

        return retry;
    }

    /**
     * Test if this application is running on the Android Runtime.
     *
     * @return  true iff this is the Android Runtime
     */
    private static boolean isAndroid()
    {
        String jRuntimeName = System.getProperty("java.runtime.name");
        return jRuntimeName != null && jRuntimeName.startsWith("Android Runtime");
    }

    /**
     * Process libExt updates.
     *
     * @param libExtDir  the libExt directory location
     */
    private static void processUpdates(File libExtDir)
    {
        // delete any files marked for deletion
        // (this is done before the .jmnew files are renamed)
        {
            // Deletion markers are handled before renames, so a marker and a .jmnew file for the
            // same base name leave the new file in place. Each loop stops at its first failure,
            // which is recorded through setLaunchError.
            File[] markerFiles = libExtDir.listFiles(new FileFilter() {
                public boolean accept(File file)
                {
                    return file.isFile() && file.getName().endsWith(".jmdel");
                }
            });
            for (File markerFile : markerFiles)
            {
                String name = markerFile.getName();
                // ".jmdel" and ".jmnew" are six characters long, so "core.jmpkg.jmdel" gives the
                // base "core.jmpkg" and the type "package". Any other base counts as a module.
                // Suffix matching here is case-sensitive, unlike in findPackages.
                String baseName = name.substring(0, name.length() - 6);
                String type = (baseName.endsWith(".jmpkg") ? "package" : "module");
                File oldFile = new File(libExtDir, baseName);
                deleteBaseFile(oldFile, type);
                // deleteBaseFile records its own failure without stopping this loop, so the marker
                // is still removed afterwards.
                if (!markerFile.delete())
                {
                    setLaunchError("Unable to delete marker file " +
                      markerFile.getAbsolutePath());
                    return;
                }
            }
        }

        // rename new files
        {
            File[] newFiles = libExtDir.listFiles(new FileFilter() {
                public boolean accept(File file)
                {
                    return file.isFile() && file.getName().endsWith(".jmnew");
                }
            });
            for (File newFile : newFiles)
            {
                String name = newFile.getName();
                String baseName = name.substring(0, name.length() - 6);
                String type = (baseName.endsWith(".jmpkg") ? "package" : "module");
                File oldFile = new File(libExtDir, baseName);
                // The old file is removed first because renameTo need not replace an existing
                // target on every platform.
                deleteBaseFile(oldFile, type);
                if (!newFile.renameTo(oldFile))
                {
                    setLaunchError("Unable to rename new " + type +
                      " file " + newFile.getAbsolutePath());
                    return;
                }
            }
        }
    }

    /**
     * Delete a base module or package file.
     *
     * @param oldFile  the base module or package file
     * @param type     "module" or "package" as appropriate
     */
    private static void deleteBaseFile(File oldFile, String type)
    {
        int counter = 0;
        // A missing file is not an error. Each failed delete is followed by System.gc(), which
        // lets unreachable objects that still hold the file be collected, and then a 200 ms pause.
        // After 11 failed attempts, about two seconds, the error is recorded.
        while (oldFile.isFile())
        {
            if (oldFile.delete())
                break;
            System.gc();
            if (counter++ == 10)
            {
                setLaunchError("Unable to delete old " +
                  type + " file " + oldFile.getAbsolutePath());
                return;
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Set a launch error state.
     *
     * @param error  the error message
     */
    private static void setLaunchError(String error)
    {
        // Only the first error is kept, and later ones are dropped.
        if (launchError == null)
        {
            // save the first error
            launchError = error;
        }
    }

    /**
     * Find all package files in a directory.
     *
     * @param dir           the directory to search
     * @param packageFiles  the list to which the package files are added
     */
    private static void findPackages(File dir, ArrayList<File> packageFiles)
    {
        // The suffix match ignores case. listFiles gives no fixed order, so packages within one
        // directory are seen in no defined order.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                return file.isFile() && file.getName().toLowerCase().endsWith(".jmpkg");
            }
        });

        for (File file : files)
        {
            packageFiles.add(file);
        }
    }

    /**
     * Find all module files referenced in a package file.
     *
     * @param packageFile            the package file
     * @param currModuleMap          the specific module files to which the referenced module files are added
     * @param compatibleModuleFiles  the compatible module files to which superseded module files are added
     */
    private static void findModules(File packageFile, Map<String, File> currModuleMap, ArrayList<File> compatibleModuleFiles) throws LauncherException
    {
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(packageFile);
        }
        catch (IOException e)
        {
            throw new LauncherException("Error opening package file " + packageFile.getPath());
        }

        // Decoded with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        Properties properties = new Properties();
        try
        {
            properties.load(bufferedReader);
        }
        catch (IOException e)
        {
            throw new LauncherException("Error reading package file " + packageFile.getPath());
        }
        finally
        {
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
            }
        }

        String moduleList = properties.getProperty(".modules");
        if (moduleList != null)
        {
            File dir = packageFile.getParentFile();
            // ".modules" is a comma list with whitespace trimmed, so "a-1.0.jar, b-2.jar" gives
            // two names. In "a-1.0.jar,,b-2.jar" the empty entry is looked up as "" and recorded
            // as not found. A trailing comma adds nothing.
            for (int i = 0, j; i < moduleList.length(); i = j + 1)
            {
                j = moduleList.indexOf(',', i);
                if (j == -1)
                    j = moduleList.length();
                String name = moduleList.substring(i, j).trim();
                File moduleFile = getModuleFile(name, dir);
                // A module missing from the package's own directory is also looked for in
                // launcherDir.
                if (moduleFile == null && !dir.equals(launcherDir))
                {
                    moduleFile = getModuleFile(name, launcherDir);
                }
                if (moduleFile != null)
                {
                    String version = Launcher.getModuleVersion(name);
                    if (version != null)
                    {
                        // save the most recent version
                        String key = Launcher.getModuleKey(name);
                        // The map keeps the highest version per key. Superseded files go to
                        // compatibleModuleFiles, each at most once.
                        File prevModuleFile = currModuleMap.get(key);
                        if (prevModuleFile == null)
                        {
                            currModuleMap.put(key, moduleFile);
                        }
                        else
                        {
                            // compareVersion may throw LauncherException, which leaves this
                            // method. The callers report it and exit.
                            int cmp = compareVersion(version, getModuleVersion(prevModuleFile.getName()));
                            if (cmp > 0)
                            {
                                currModuleMap.put(key, moduleFile);
                                if (!compatibleModuleFiles.contains(prevModuleFile))
                                    compatibleModuleFiles.add(prevModuleFile);
                            }
                            else
                            if (cmp < 0)
                            {
                                if (!compatibleModuleFiles.contains(moduleFile))
                                    compatibleModuleFiles.add(moduleFile);
                            }
                            // in the case of an equal module version number in different locations,
                            // use the preferred location (launcherDir if equal)
                            else
                            if (launcherDir.equals(moduleFile.getParentFile()) && !launcherDir.equals(prevModuleFile.getParentFile()))
                            {
                                // With equal versions the launcherDir copy wins. If both copies or
                                // neither are in launcherDir, the first one found stays and the
                                // other is not listed as compatible.
                                currModuleMap.put(key, moduleFile);
                                if (!compatibleModuleFiles.contains(prevModuleFile))
                                    compatibleModuleFiles.add(prevModuleFile);
                            }
                            else
                            if (!launcherDir.equals(moduleFile.getParentFile()) && launcherDir.equals(prevModuleFile.getParentFile()))
                            {
                                if (!compatibleModuleFiles.contains(moduleFile))
                                    compatibleModuleFiles.add(moduleFile);
                            }
                        }
                    }
                    else
                    {
                        setLaunchError("Incorrect name for module file '" + moduleFile.getPath() + "'");
                    }
                }
                else
                {
                    setLaunchError("Module file '" + name + "' not found");
                }
            }
        }
    }

    /**
     * Get a named module file.
     *
     * @param moduleFileName  the module file name
     * @param dir             the directory to search
     *
     * @return  the module file
     */
    private static File getModuleFile(String moduleFileName, File dir)
    {
        // Called first for its effect: it fixes or checks the platform, records a conflict, and
        // rejects names without a version.
        if (getAbstractModuleName(moduleFileName, dir) == null)
        {
            return null;
        }

        File moduleFile = null;

        // get the list of module files in the directory
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File file)
            {
                String name = file.getName();
                int length = name.length();
                // The extension match ignores case and needs a name longer than four characters,
                // so ".jar" alone is not accepted.
                String extension = (length > 4 ? name.substring(length - 4).toLowerCase() : null);
                return file.isFile() && (".jar".equals(extension) || ".zip".equals(extension));
            }
        };
        File namedModuleFile = new File(dir, moduleFileName);
        boolean moduleFileIsAbstract = isAbstractModuleName(moduleFileName);
        File[] candidateFiles = dir.listFiles(filter);
        for (File candidateFile : candidateFiles)
        {
            String candidateFileName = candidateFile.getName();
            if (getModuleVersion(candidateFileName) != null)
            {
                boolean ok;
                // An abstract name matches a platform-specific file with the same base and
                // version. A concrete name matches only the identical file.
                if (moduleFileIsAbstract)
                    ok = isAbstractMatch(candidateFileName, namedModuleFile, dir);
                else
                    ok = candidateFile.equals(namedModuleFile);
                // The first match in listFiles order wins, and later matches are ignored.
                if (ok && moduleFile == null)
                {
                    moduleFile = candidateFile;
                }
            }
        }

        return moduleFile;
    }

    /**
     * Get the abstracted name for a module file.
     *
     * @param moduleFileName  the module file name
     * @param currentDir      the current directory
     */
    private static String getAbstractModuleName(String moduleFileName, File currentDir)
    {
        String version = getModuleVersion(moduleFileName);
        if (version != null)
        {
            int dashIndex = moduleFileName.lastIndexOf('-');
            String withoutVersion = moduleFileName.substring(0, dashIndex);
            if (withoutVersion.charAt(withoutVersion.length() - 1) == ')')
            {
                int openBracketIndex = withoutVersion.lastIndexOf('(');
                // Needs a '(' after the first character and at least one character inside the
                // parentheses. For example, "gfx(win64)-1.2.jar" has platform "win64" and yields
                // "gfx()-1.2.jar". "gfx-1.2.jar" is returned unchanged, and a name without a
                // version gives null.
                if (openBracketIndex > 0 && openBracketIndex < withoutVersion.length() - 2)
                {
                    String currentPlatform = withoutVersion.substring(openBracketIndex + 1,
                      withoutVersion.length() - 1).toLowerCase();
                    // The first platform seen fixes the platform for the whole pass. A different
                    // platform name seen later is a conflict.
                    if (platform == null)
                    {
                        platform = currentPlatform;
                        platformDir = currentDir;
                    }
                    if (platform.equals(currentPlatform))
                    {
                        // platformDir moves to launcherDir when the same platform is found there.
                        if (!platformDir.equals(currentDir) && currentDir.equals(launcherDir))
                        {
                            // use the platform module in the preferred location (launcherDir if equal)
                            platformDir = currentDir;
                        }
                        return withoutVersion.substring(0, openBracketIndex) + "()" +
                          moduleFileName.substring(dashIndex);
                    }
                    else
                    {
                        setLaunchError("Runtime platform conflict: " + platform + " / " + currentPlatform);
                        return null;
                    }
                }
            }
            return moduleFileName;
        }
        return null;
    }


    /**
     * Checks whether a module file name is an abstract module name.
     *
     * @param moduleFileName  the module file name
     */
    private static boolean isAbstractModuleName(String moduleFileName)
    {
        String version = getModuleVersion(moduleFileName);
        if (version != null)
        {
            int dashIndex = moduleFileName.lastIndexOf('-');
            String withoutVersion = moduleFileName.substring(0, dashIndex);
            if (withoutVersion.charAt(withoutVersion.length() - 1) == ')')
            {
                int openBracketIndex = withoutVersion.lastIndexOf('(');
                // True only for empty parentheses just before the version dash, as in
                // "gfx()-1.2.jar".
                if (openBracketIndex > 0 && openBracketIndex == withoutVersion.length() - 2)
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Find a match that can be substituted for an abstract module file name.
     *
     * @param candidateFileName  the possible module file name
     * @param namedModuleFile    the file from the looked-for abstract module file name
     * @param currentDir         the current directory
     */
    private static boolean isAbstractMatch(String candidateFileName, File namedModuleFile, File currentDir)
    {
        // Precondition: the name has a '-' followed by a version. Callers check getModuleVersion
        // first, and without a '-' the substring call would throw.
        int dashIndex = candidateFileName.lastIndexOf('-');
        String withoutVersion = candidateFileName.substring(0, dashIndex);
        if (withoutVersion.charAt(withoutVersion.length() - 1) == ')')
        {
            int openBracketIndex = withoutVersion.lastIndexOf('(');
            if (openBracketIndex > 0 && openBracketIndex < withoutVersion.length() - 2)
            {
                String abstractFileName = withoutVersion.substring(0, openBracketIndex) + "()" + 
                  candidateFileName.substring(dashIndex);
                // The rebuilt name is compared as a file in the same directory, so base, version
                // and extension must all match. "gfx(win64)-1.2.jar" matches "gfx()-1.2.jar" but
                // not "gfx()-1.3.jar".
                if (namedModuleFile.equals(new File(currentDir, abstractFileName)))
                {
                    String currentPlatform = withoutVersion.substring(openBracketIndex + 1,
                      withoutVersion.length() - 1).toLowerCase();
                    if (platform == null)
                    {
                        platform = currentPlatform;
                        platformDir = currentDir;
                    }
                    if (platform.equals(currentPlatform))
                    {
                        if (!platformDir.equals(currentDir) && currentDir.equals(launcherDir))
                        {
                            // use the platform module in the preferred location (launcherDir if equal)
                            platformDir = currentDir;
                        }
                        return true;
                    }
                    else
                    {
                        // A foreign platform is reported only for a candidate in launcherDir, or
                        // when the fixed platform did not come from launcherDir. Otherwise the
                        // file is just skipped.
                        if (currentDir.equals(launcherDir) || !platformDir.equals(launcherDir))
                        {
                            setLaunchError("Runtime platform conflict: " + platform + " / " + currentPlatform);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the compatibility key for a module file.
     *
     * @param moduleFileName  the module file name
     */
    private static String getModuleKey(String moduleFileName)
    {
        String version = getModuleVersion(moduleFileName);
        if (version != null)
        {
            String withoutVersion = moduleFileName.substring(0, moduleFileName.lastIndexOf('-')).toLowerCase();
            if (withoutVersion.charAt(withoutVersion.length() - 1) == ')')
            {
                int openBracketIndex = withoutVersion.lastIndexOf('(');
                if (openBracketIndex > 0 && openBracketIndex < withoutVersion.length() - 2)
                {
                    withoutVersion = withoutVersion.substring(0, openBracketIndex) + "()";
                }
            }
            // Keys are lower-case, carry no version and have the platform removed.
            // "Gfx(Win64)-1.2.JAR" gives "gfx()-*", and "midaza-0.7.1.jar" gives "midaza-*".
            return withoutVersion + "-*";
        }
        return null;
    }

    /**
     * Get the version of a module file.
     *
     * @param moduleFileName  the module file name
     *
     * @return  the module version, or null if not found
     */
    private static String getModuleVersion(String moduleFileName)
    {
        int index = moduleFileName.lastIndexOf('-');
        // Takes the text between the last '-' and a four-character extension, which must contain
        // only digits and dots. "midaza-0.7.1.jar" gives "0.7.1". "a-1.2b.jar", "a-.jar" and a
        // name starting with '-' give null.
        if (index > 0 && index < moduleFileName.length() - 5)
        {
            String version = moduleFileName.substring(index + 1, moduleFileName.length() - 4);
            for (int i = 0; i < version.length(); i++)
            {
                char c = version.charAt(i);
                if (!(c == '.' || ('0' <= c && c <= '9')))
                {
                    return null;
                }
            }
            return version;
        }

        return null;
    }

    /**
     * Compare two dot-separated numeric version numbers.
     *
     * @param  v1  the first version number
     * @param  v2  the second version number
     *
     * @return  <0 if v1 < v2, >0 if v1 > v2, and 0 if v1 = v2
     *
     * @exception  LauncherException
     *     thrown if a non-numeric component is found in a version number
     */
    private static int compareVersion(String v1, String v2) throws LauncherException
    {
        int startIndex1 = 0;
        int startIndex2 = 0;
        while (true)
        {
            int endIndex1 = v1.indexOf('.', startIndex1);
            if (endIndex1 == -1)
                endIndex1 = v1.length();

            int endIndex2 = v2.indexOf('.', startIndex2);
            if (endIndex2 == -1)
                endIndex2 = v2.length();

            String s1 = v1.substring(startIndex1, endIndex1);
            String s2 = v2.substring(startIndex2, endIndex2);

            int int1 = 0;
            int int2 = 0;
            try
            {
                if (!"".equals(s1))
                    int1 = Integer.parseInt(s1);
                if (!"".equals(s2))
                    int2 = Integer.parseInt(s2);
            }
            catch (NumberFormatException e)
            {
                throw new LauncherException("Version comparison failure for " + v1 + " and " + v2);
            }

            // Components are compared as numbers, so "1.10" is greater than "1.9", and empty
            // components count as zero. A component too large for an int fails to parse and
            // becomes a LauncherException. For versions from getModuleVersion both values are
            // non-negative, so the difference cannot overflow.
            if (int1 != int2)
                return int1 - int2;

            // The version that runs out first is the smaller, so "1.2" compares below "1.2.0".
            if (endIndex1 == v1.length())
            {
                if (endIndex2 == v2.length())
                    return 0;
                else
                    return -1;
            }

            if (endIndex2 == v2.length())
                return 1;

            startIndex1 = endIndex1 + 1;
            startIndex2 = endIndex2 + 1;
        }
    }

    /**
     * Create a heap dump file.
     *
     * @param    shortName         the short name of the application
     * @param    launcherProperties  properties from which the config directory location is obtained
     *
     * @return   the heap dump file name, or null if none
     */
    private static String createHeapDump(String shortName, Properties launcherProperties)
    {
        try
        {
            // get hotspot MXBean and generate dump filename as [appname]-heapdump-[timestamp].hprof
            HotSpotDiagnosticMXBean hotspotMXBean = (HotSpotDiagnosticMXBean)
              ManagementFactory.newPlatformMXBeanProxy( ManagementFactory.getPlatformMBeanServer(),
              HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class );
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            Date date = new Date();
            // The name is the lower-cased short name, "-heapdump-", a local yyyyMMdd-HHmmss
            // timestamp and ".hprof".
            String name = shortName.toLowerCase() + "-heapdump-" + dateFormat.format(date) + ".hprof";
            File configDir = getConfigDir(launcherProperties);
            // With no config directory, File(null, name) resolves against the working directory.
            String file = (new File(configDir, name)).getPath();

            // dump live objects only
            boolean live = true;
            // live=true dumps only reachable objects, which shows what still holds the old
            // loaders.
            hotspotMXBean.dumpHeap(file, live);
            return file;
        }
        catch (Throwable t)
        {
            // reportError exits, so a failed heap dump ends the process before a thread dump is
            // tried.
            reportError("Error from createHeapDump: " + getStackTrace(t), shortName);
            return null;
        }
    }

    /**
     * Get the thread dump.
     *
     * @param   shortName     the short name of the application
     * @param   launcherProperties  properties from which the config directory location is obtained
     *
     * @return  the thread dump file name, or null if none
     */
    private static String writeThreadDump(String shortName, Properties launcherProperties)
    {
        try
        {
            // get some useful MXBeans
            ManagementFactory.getPlatformMBeanServer();
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

            // write the thread dump to a file
            ThreadInfo[] infos = threadBean.getThreadInfo(threadBean.getAllThreadIds(), true, true);
            return doWriteThreadDump(infos, shortName, launcherProperties);
        }
        catch (Throwable t)
        {
            reportError("Error from writeThreadDump: " + getStackTrace(t), shortName);
            return null;
        }
    }

    /**
     * Get a stack trace.
     *
     * @param   t             an error condition
     *
     * @return  the stack trace
     */
    private static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * Do the thread dump.
     *
     * @param   infos         the list of thread information
     * @param   shortName     the short name of the application
     * @param   launcherProperties  properties from which the config directory location is obtained
     *
     * @return  the thread dump file name, or null if none
     */
    private static String doWriteThreadDump(ThreadInfo[] infos, String shortName, Properties launcherProperties)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timestamp = dateFormat.format(new Date());
        String name = shortName.toLowerCase() + "-threads-" + timestamp + ".log";
        File configDir = Launcher.getConfigDir(launcherProperties);
        File infoFile = new File(configDir, name);
        String file = infoFile.getPath();
        BufferedWriter writer = null;
        try
        {
            // open the file in overwrite mode
            FileOutputStream outputStream = new FileOutputStream(infoFile, false);
            // Written with the platform default charset. An existing file with the same name is
            // overwritten.
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        }
        catch (IOException e)
        {
            // report the error and exit
            reportError("Error opening thread dump file '" + file + "': " + e, shortName);
            return null;
        }
        try
        {
            // write to the file
            writer.write(NEWLINE);
            writer.write(shortName + " thread dump, produced at ");
            writer.write(timestamp);
            writer.write(NEWLINE);
            for (int i = 0; i < infos.length; i++)
            {
                writeThreadInfo(infos[i], writer);
            }
        }
        catch (IOException e)
        {
            try
            {
                writer.close();
            }
            catch (IOException e2)
            {
            }

            // report the error and exit
            reportError("Error writing thread dump file '" + file + "': " + e, shortName);
            // reportError exits, so this return and the one after the close failure are not
            // reached.
            return file;
        }
        try
        {
            writer.close();
            return file;
        }
        catch (IOException e)
        {
            // report the error and exit
            reportError("Error closing thread dump file '" + file + "': " + e, shortName);
            return file;
        }
    }

    /**
     * Write the thread information
     *
     * @param   info    the thread information
     * @param   writer  the output writer
     */

    private static void writeThreadInfo(ThreadInfo info, BufferedWriter writer) throws IOException
    {
        // get values needed for the thread dump
        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        LockInfo[] locks = info.getLockedSynchronizers();

        // print the thread dump
        writer.write(NEWLINE);
        writer.write("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " +
            info.getThreadState() +
            (info.isSuspended() ? " (suspended)" : "") +
            (info.isInNative() ? " (in native)" : ""));
        writer.write(NEWLINE);
        for (int i = 0; i < stack.length; i++)
        {
            writer.write("\tat " + stack[i]);
            writer.write(NEWLINE);
            // Blocking-lock details go under the top frame only. Each locked monitor goes under
            // the frame at its recorded stack depth, in the layout of a standard JVM thread dump.
            if (i == 0 && info.getLockInfo() != null)
            {
                writer.write("\t- " + (info.getThreadState() == Thread.State.BLOCKED ? "blocked" : "waiting") +
                    " on " + info.getLockInfo());
                writer.write(NEWLINE);
                if (info.getLockOwnerName() != null)
                {
                    writer.write("\t- owned by \"" + info.getLockOwnerName() + "\" id=" + info.getLockOwnerId());
                    writer.write(NEWLINE);
                }
            }

            for (int j = 0; j < monitors.length; j++)
            {
                MonitorInfo monitor = monitors[j];
                if (monitor.getLockedStackDepth() == i)
                {
                    writer.write("\t- locked " + monitor);
                    writer.write(NEWLINE);
                }
            }
        }
        if (locks.length > 0)
        {
            writer.write("\tLocked synchronizers:");
            writer.write(NEWLINE);
            for (int j = 0; j < locks.length; j++)
            {
                writer.write("\t- " + locks[j]);
                writer.write(NEWLINE);
            }
        }
    }

} // end of class Launcher
