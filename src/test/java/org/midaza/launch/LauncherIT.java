package org.midaza.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged launcher.jar as its users do, each run a separate process in a temporary
 * directory beside the stand-in runtime jar.
 */
public class LauncherIT
{

    //
    //---- Variables ----------------------------------------------------------
    //

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File dir;

    private File libExt;

    private String out;

    private String err;


    //
    //---- Helpers ------------------------------------------------------------
    //

    /**
     * Put launcher.jar in a fresh directory, beside a libExt directory.
     */
    @Before
    public void setUp() throws IOException
    {
        dir = temp.newFolder("launcher");
        libExt = new File(temp.getRoot(), "libext");
        copy("launcher.jar", new File(dir, "launcher.jar"));
    }

    /**
     * Copy a file of the build.
     *
     * @param  name  the file name in target
     * @param  to    the copy
     */
    private static void copy(String name, File to) throws IOException
    {
        Files.copy(new File("target", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Write a text file, or an empty module file.
     *
     * @param  file  the file
     * @param  text  its text
     *
     * @return  the file
     */
    private static File write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Put the stand-in runtime jar in the launcher directory with a package listing it.
     *
     * @param  version  the runtime version its name gives
     * @param  modules  more modules the package lists
     */
    private void runtime(String version, String modules) throws IOException
    {
        copy("midaza-0.7.1.jar", new File(dir, "midaza-" + version + ".jar"));
        write(new File(dir, "midaza.jmpkg"), ".modules = midaza-" + version + ".jar" + modules + "\n");
    }

    /**
     * Run java with a small heap in the launcher directory, feeding standard input.
     *
     * @param  input  standard input
     * @param  args   the java arguments
     *
     * @return  the exit code
     */
    private int java(String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Xmx64m");
        command.add("-Djava.awt.headless=true");
        command.addAll(Arrays.asList(args));
        File outFile = temp.newFile();
        File errFile = temp.newFile();
        Process process = new ProcessBuilder(command).directory(dir)
          .redirectOutput(outFile).redirectError(errFile).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        int exitCode = process.waitFor();
        out = Files.readString(outFile.toPath());
        err = Files.readString(errFile.toPath());
        return exitCode;
    }

    /**
     * Run the test caller on launcher.jar, with the given system properties. A core.jar that a
     * test puts beside it is on the class path too.
     *
     * @param  input       standard input
     * @param  properties  the -D settings
     *
     * @return  the exit code
     */
    private int caller(String input, String... properties) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList(properties));
        args.add("-cp");
        args.add(String.join(File.pathSeparator, "launcher.jar", "core.jar",
          new File("target/test-classes").getAbsolutePath()));
        args.add("org.midaza.launch.Caller");
        return java(input, args.toArray(new String[0]));
    }

    /**
     * Get the loaders the core reported, one per pass.
     *
     * @return  the loader lines
     */
    private List<String> loaders()
    {
        List<String> loaders = new ArrayList<String>();
        Matcher matcher = Pattern.compile("loader: .*").matcher(out);
        while (matcher.find())
            loaders.add(matcher.group());
        return loaders;
    }

    /**
     * Assert that the output holds a line.
     *
     * @param  line  the line
     */
    private void assertLine(String line)
    {
        assertTrue(out + err, out.contains(line + System.lineSeparator()));
    }


    //
    //---- Tests --------------------------------------------------------------
    //

    @Test
    public void startHandsTheCoreWhatTheScanFound() throws Exception
    {
        runtime("0.7.1", "");
        assertEquals(0, java("", "-jar", "launcher.jar", "hello", "world"));
        assertLine("runtimeVersion: 0.7.1");
        assertLine("relaunch: null");
        assertLine("args: [hello, world]");
        assertLine("packageFiles: [" + new File(dir, "midaza.jmpkg") + "]");
        assertLine("moduleMap: {midaza-*=" + new File(dir, "midaza-0.7.1.jar") + "}");
        assertLine("launchError: null");
        assertTrue(out, loaders().get(0).matches(
          "loader: org\\.midaza\\.launch\\.CoreClassLoader@\\w+ parent org\\.midaza\\.launch\\.RuntimeClassLoader@\\w+"));
    }

    @Test
    public void consoleLinesReachTheCoreInOrder() throws Exception
    {
        runtime("0.7.1", "");
        assertEquals(0, java("a\nb\n", "-jar", "launcher.jar"));
        assertTrue(out, out.endsWith("echo: a" + System.lineSeparator() + "echo: b" + System.lineSeparator()));

        // a caller's stream is read instead of standard input
        assertEquals(0, caller("a\n", "-Dinput=c\n"));
        assertLine("echo: c");
        assertFalse(out, out.contains("echo: a"));
    }

    @Test
    public void relaunchRunsASecondPassInNewLoaders() throws Exception
    {
        runtime("0.7.1", "");
        assertEquals(err, 0, java("a\nrelaunch\nb\n", "-jar", "launcher.jar"));
        assertLine("relaunch: true");
        assertLine("echo: a");
        assertLine("echo: b");
        List<String> loaders = loaders();
        assertEquals(2, loaders.size());
        assertNotEquals(loaders.get(0), loaders.get(1));
    }

    @Test
    public void relaunchWithAReachableLoaderDumpsAndExits() throws Exception
    {
        runtime("0.7.1", "");
        File configDir = new File(temp.getRoot(), "config");
        assertEquals(1, caller("", "-Dpin=true", "-Dinput=relaunch\n", "-D.configDir=" + configDir));
        assertTrue(err, err.contains("caller: relaunch failed: see " + new File(configDir, "caller-heapdump-")));
        String[] dumps = configDir.list();
        Arrays.sort(dumps);
        assertEquals(2, dumps.length);
        assertTrue(dumps[0], dumps[0].matches("caller-heapdump-.*\\.hprof"));
        assertTrue(dumps[1], dumps[1].matches("caller-threads-.*\\.log"));
    }

    @Test
    public void highestModuleVersionWins() throws Exception
    {
        runtime("0.7.1", ", lib-1.2.jar");
        write(new File(dir, "more.jmpkg"), ".modules = lib-1.10.jar\n");
        write(new File(dir, "lib-1.2.jar"), "");
        write(new File(dir, "lib-1.10.jar"), "");
        assertEquals(0, java("", "-jar", "launcher.jar"));
        assertTrue(out, out.contains("lib-*=" + new File(dir, "lib-1.10.jar")));
        assertLine("compatibleModuleFiles: [" + new File(dir, "lib-1.2.jar") + "]");
    }

    @Test
    public void equalVersionsPreferTheLauncherDirectory() throws Exception
    {
        runtime("0.7.1", ", lib-1.2.jar");
        write(new File(dir, "lib-1.2.jar"), "");
        write(new File(libExt, "ext.jmpkg"), ".modules = lib-1.2.jar\n");
        write(new File(libExt, "lib-1.2.jar"), "");
        assertEquals(0, caller("", "-D.libExtDir=" + libExt));
        assertTrue(out, out.contains("lib-*=" + new File(dir, "lib-1.2.jar")));
        assertLine("compatibleModuleFiles: [" + new File(libExt, "lib-1.2.jar") + "]");
    }

    @Test
    public void missingModuleIsTheLaunchError() throws Exception
    {
        // in libExt: the scan runs again without libExt and the core gets the error
        runtime("0.7.1", "");
        write(new File(libExt, "ext.jmpkg"), ".modules = gone-1.0.jar\n");
        assertEquals(0, caller("", "-D.libExtDir=" + libExt));
        assertLine("launchError: Module file 'gone-1.0.jar' not found");
        assertLine("packageFiles: [" + new File(dir, "midaza.jmpkg") + "]");

        // beside the launcher: the error ends the process
        runtime("0.7.1", ", gone-1.0.jar");
        assertEquals(1, java("", "-jar", "launcher.jar"));
        assertEquals("midaZa: module file 'gone-1.0.jar' not found", err.trim());
    }

    @Test
    public void abstractModuleNameFindsThePlatformFile() throws Exception
    {
        runtime("0.7.1", ", gfx()-1.2.jar");
        write(new File(dir, "gfx(linux64)-1.2.jar"), "");
        assertEquals(0, java("", "-jar", "launcher.jar"));
        assertTrue(out, out.contains("gfx()-*=" + new File(dir, "gfx(linux64)-1.2.jar")));

        // a second platform conflicts
        write(new File(dir, "gfx(win64)-1.2.jar"), "");
        assertEquals(1, java("", "-jar", "launcher.jar"));
        assertTrue(err, err.trim().matches("midaZa: runtime platform conflict: (linux64 / win64|win64 / linux64)"));
    }

    @Test
    public void olderRuntimeGetsTheOlderSignature() throws Exception
    {
        runtime("0.6.100", "");
        new File(dir, "midaza.jmpkg").renameTo(new File(dir, "Midaza.JMPKG"));
        assertEquals(0, java("", "-jar", "launcher.jar"));
        assertLine("extensionsMap: {midaza.jmpkg=" + new File(dir, "Midaza.JMPKG") + "}");

        // versions compare number by number
        new File(dir, "Midaza.JMPKG").delete();
        runtime("0.10.0", "");
        assertEquals(0, java("", "-jar", "launcher.jar"));
        assertLine("runtimeVersion: 0.10.0");
        assertTrue(out, out.contains("packageFiles: ["));
    }

    @Test
    public void libExtUpdatesRunBeforeTheScan() throws Exception
    {
        runtime("0.7.1", ", lib-1.0.jar");
        write(new File(dir, "lib-1.0.jar"), "");
        File stale = write(new File(libExt, "stale.jar"), "");
        write(new File(libExt, "stale.jar.jmdel"), "");
        write(new File(libExt, "ext.jmpkg"), ".modules = old-1.0.jar\n");
        write(new File(libExt, "ext.jmpkg.jmnew"), ".modules = lib-2.0.jar\n");
        write(new File(libExt, "lib-2.0.jar"), "");
        assertEquals(0, caller("", "-D.libExtDir=" + libExt));
        assertFalse(stale.exists());
        String[] names = libExt.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("ext.jmpkg", "lib-2.0.jar"), Arrays.asList(names));
        assertLine("packageFiles: [" + new File(dir, "midaza.jmpkg") + ", " + new File(libExt, "ext.jmpkg") + "]");
        assertTrue(out, out.contains("lib-*=" + new File(libExt, "lib-2.0.jar")));
        assertLine("launchError: null");

        // a failed update leaves libExt out and hands on the error
        File update = write(new File(libExt, "lib-3.0.jar.jmnew"), "");
        write(new File(libExt, "lib-3.0.jar/busy"), "");
        assertEquals(0, caller("", "-D.libExtDir=" + libExt));
        assertLine("launchError: Unable to rename new module file " + update.getAbsolutePath());
        assertLine("packageFiles: [" + new File(dir, "midaza.jmpkg") + "]");
    }

    @Test
    public void zipjarUrlReadsAJarEntryUntilClosed() throws Exception
    {
        runtime("0.7.1", "");
        String url = "zipjar:" + new File(dir, "midaza-0.7.1.jar").toURI() + "?/META-INF/MANIFEST.MF";
        assertEquals(0, caller("", "-Dzipjar=" + url));
        assertTrue(out, out.contains("read: Manifest-Version: 1.0"));
        assertLine("closed: zip file closed");
    }

    @Test
    public void missingRuntimeJarIsReported() throws Exception
    {
        assertEquals(1, java("", "-jar", "launcher.jar"));
        assertEquals("midaZa: runtime jar not found", err.trim());
    }

    @Test
    public void androidRuntimeLoadsTheCoreFromTheLaunchersLoader() throws Exception
    {
        copy("midaza-0.7.1.jar", new File(dir, "core.jar"));
        assertEquals(0, caller("", "-Dandroid=true"));
        assertLine("moduleMap: {}");
        assertTrue(out, out.contains("loader: jdk.internal.loader.ClassLoaders$AppClassLoader"));
    }

}
