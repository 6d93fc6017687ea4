/*
 * Each test calls the Launcher helpers directly and checks their results: finding the directory
 * from a class's jar, creating or refusing the libExt and config directories, rejecting blank
 * lookups, deriving the default libExt path and reading the platform from os.name. A
 * TemporaryFolder gives each test fresh paths.
 */
package org.midaza.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The public static helpers of Launcher that the core calls, run in the test JVM.
 */
public class HelperCallsTest
{

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void launcherDirIsTheJarsDirectory() throws Exception
    {
        // JUnit's Test class is loaded from its jar, so its code source is a jar file whose parent
        // directory is the expected result.
        File junitJar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertEquals(junitJar.getParentFile(), Launcher.getLauncherDir(Test.class));

        // a class from a plain directory is refused
        LauncherException e = assertThrows(LauncherException.class, () -> Launcher.getLauncherDir(Launcher.class));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Incorrect jar URL: file:"));
    }

    @Test
    public void libExtAndConfigDirsAreCreatedAndFilesRefused() throws Exception
    {
        Properties properties = new Properties();
        // With no .libExtDir property set, the getter returns null rather than a default.
        assertNull(Launcher.getLibExtDir(properties));
        // Neither a nor a/b exists yet, so the isDirectory checks show both getters create every
        // missing parent.
        File missing = new File(temp.getRoot(), "a/b");
        properties.setProperty(".libExtDir", missing.getPath());
        properties.setProperty(".configDir", missing.getPath() + "c");
        assertEquals(missing, Launcher.getLibExtDir(properties));
        assertTrue(missing.isDirectory());
        assertTrue(Launcher.getConfigDir(properties).isDirectory());

        // An existing regular file cannot serve as either directory, so both getters return null
        // instead of throwing.
        File file = temp.newFile();
        properties.setProperty(".libExtDir", file.getPath());
        properties.setProperty(".configDir", file.getPath());
        assertNull(Launcher.getLibExtDir(properties));
        assertNull(Launcher.getConfigDir(properties));
    }

    @Test
    public void missingOrEmptyPropertiesAndVariablesAreRefused() throws Exception
    {
        System.setProperty("launcher.test", "x");
        assertEquals("x", Launcher.getSystemProperty("launcher.test"));
        // An empty value counts as absent, so it throws just like the unset property below.
        System.setProperty("launcher.test", "");
        assertThrows(LauncherException.class, () -> Launcher.getSystemProperty("launcher.test"));
        assertThrows(LauncherException.class, () -> Launcher.getSystemProperty("launcher.unset"));

        // This assumes PATH is set where the tests run.
        assertEquals(System.getenv("PATH"), Launcher.getEnv("PATH"));
        LauncherException e = assertThrows(LauncherException.class, () -> Launcher.getEnv("LAUNCHER_UNSET"));
        assertEquals("Environment variable not found: LAUNCHER_UNSET", e.getMessage());
    }

    @Test
    public void defaultLibExtDirSitsBesideLib()
    {
        assertEquals(new File("/x/libext").getPath(), Launcher.getDefaultLibExtDir(new File("/x/lib")));
        // The match on the lib directory's name is case-sensitive, so Lib yields null.
        assertNull(Launcher.getDefaultLibExtDir(new File("/x/Lib")));
    }

    @Test
    public void platformFollowsOsName()
    {
        // os.name is global to the JVM, so it is saved here and restored in the finally block for
        // later tests.
        String osName = System.getProperty("os.name");
        try
        {
            System.setProperty("os.name", "Windows 11");
            assertTrue(Launcher.isWindows());
            assertFalse(Launcher.isMacOSX());
            System.setProperty("os.name", "Mac OS X");
            assertTrue(Launcher.isMacOSX());
            assertFalse(Launcher.isWindows());
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    public void errorDialogDoesNotThrowWhenHeadless()
    {
        // There is no assertion, so the test passes as long as the call returns without throwing.
        LauncherUI.reportErrorUI("Runtime jar not found", "midaZa");
    }

}
