package org.midaza.launch;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A small caller for the tests that start from Launcher.launch, run as its own process. The
 * system properties .libExtDir and .configDir are handed on, "input" is read as console input,
 * "android" poses as the Android Runtime, "pin" keeps each core class reachable from the console
 * output, and "zipjar" is read and closed after the launch.
 */
public class Caller
{

    //
    //---- Variables ----------------------------------------------------------
    //

    private static final List<Class<?>> pinned = new ArrayList<Class<?>>();


    //
    //---- Static methods -----------------------------------------------------
    //

    /**
     * Launch with the settings the system properties give.
     *
     * @param  args  the program arguments
     */
    public static void main(String[] args) throws Exception
    {
        Properties properties = new Properties();
        for (String key : new String[] {".libExtDir", ".configDir"})
        {
            if (System.getProperty(key) != null)
                properties.setProperty(key, System.getProperty(key));
        }
        String input = System.getProperty("input");
        InputStream consoleInput = (input == null ? null : new ByteArrayInputStream(input.getBytes()));
        if (Boolean.getBoolean("android"))
            System.setProperty("java.runtime.name", "Android Runtime");
        PrintStream consoleOutput = new PrintStream(System.out, true)
        {
            public void println(String line)
            {
                if (Boolean.getBoolean("pin"))
                {
                    StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).forEach(frame ->
                    {
                        if (frame.getClassName().startsWith("org.midaza.core."))
                            pinned.add(frame.getDeclaringClass());
                    });
                }
                super.println(line);
            }
        };

        Launcher.launch(args, properties, "caller", consoleInput, consoleOutput);

        String zipjar = System.getProperty("zipjar");
        if (zipjar != null)
        {
            JarURLConnection connection = (JarURLConnection)new URL(zipjar).openConnection();
            System.out.println("read: " + new String(connection.getInputStream().readAllBytes()).trim());
            Launcher.closeJarFiles("caller");
            try
            {
                connection.getJarFile().size();
            }
            catch (IllegalStateException e)
            {
                System.out.println("closed: " + e.getMessage());
            }
        }
    }

}
