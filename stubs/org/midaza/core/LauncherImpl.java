package org.midaza.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * A plain stand-in for the runtime core, which is not part of this project. It writes what the
 * launcher handed it, then echoes console lines until "quit" or the end of input, and asks for a
 * relaunch on "relaunch".
 */
public class LauncherImpl
{

    //
    //---- Static methods -----------------------------------------------------
    //

    /**
     * Launch the core, as runtimes from 0.6.118 on are called.
     *
     * @param args                   the program arguments
     * @param initProperties         the launcher properties
     * @param consoleReader          the console input
     * @param consoleOutput          the console output, or null for System.out
     * @param packageFiles           the package files
     * @param moduleMap              the chosen module files by key
     * @param compatibleModuleFiles  the superseded module files
     * @param launchError            the launch error, or null if none
     *
     * @return  true to relaunch, false when done
     */
    public static Boolean launch(String[] args, Properties initProperties, BufferedReader consoleReader,
      PrintStream consoleOutput, ArrayList packageFiles, Map moduleMap, ArrayList compatibleModuleFiles,
      String launchError) throws IOException
    {
        return run(args, initProperties, consoleReader, consoleOutput, "packageFiles: " + packageFiles,
          moduleMap, compatibleModuleFiles, launchError);
    }

    /**
     * Launch the core, as runtimes before 0.6.118 are called.
     *
     * @param args                   the program arguments
     * @param initProperties         the launcher properties
     * @param consoleReader          the console input
     * @param consoleOutput          the console output, or null for System.out
     * @param extensionsMap          the package files by lower-cased file name
     * @param moduleMap              the chosen module files by key
     * @param compatibleModuleFiles  the superseded module files
     * @param launchError            the launch error, or null if none
     *
     * @return  true to relaunch, false when done
     */
    public static Boolean launch(String[] args, Properties initProperties, BufferedReader consoleReader,
      PrintStream consoleOutput, Map extensionsMap, Map moduleMap, ArrayList compatibleModuleFiles,
      String launchError) throws IOException
    {
        return run(args, initProperties, consoleReader, consoleOutput, "extensionsMap: " + extensionsMap,
          moduleMap, compatibleModuleFiles, launchError);
    }

    /**
     * Write what was handed over, then echo console lines.
     *
     * @param packages  the package files or extensions map, labelled
     *
     * @return  true on "relaunch", false on "quit" or the end of input
     */
    private static Boolean run(String[] args, Properties initProperties, BufferedReader consoleReader,
      PrintStream consoleOutput, String packages, Map moduleMap, ArrayList compatibleModuleFiles,
      String launchError) throws IOException
    {
        PrintStream out = (consoleOutput != null ? consoleOutput : System.out);
        ClassLoader loader = LauncherImpl.class.getClassLoader();
        out.println("runtimeVersion: " + initProperties.getProperty(".runtimeVersion"));
        out.println("relaunch: " + initProperties.getProperty(".relaunch"));
        out.println("args: " + Arrays.toString(args));
        out.println(packages);
        out.println("moduleMap: " + moduleMap);
        out.println("compatibleModuleFiles: " + compatibleModuleFiles);
        out.println("launchError: " + launchError);
        out.println("loader: " + loader + " parent " + loader.getParent());
        while (true)
        {
            String line = consoleReader.readLine();
            if (line == null || line.equals("quit"))
                return false;
            if (line.equals("relaunch"))
                return true;
            out.println("echo: " + line);
        }
    }

}
