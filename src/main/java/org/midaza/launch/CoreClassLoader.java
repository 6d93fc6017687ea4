package org.midaza.launch;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Defines the classes of the package org.midaza.core from its own URLs before asking its parent,
 * the runtime classloader, and leaves every other class to that parent. So LauncherImpl is
 * defined anew on each pass.
 */
public class CoreClassLoader extends URLClassLoader
{

    //
    //---- Constants ----------------------------------------------------------
    //

    private static final String CORE_PACKAGE = "org.midaza.core";


    //
    //---- Constructors -------------------------------------------------------
    //

    /**
     * Create a core classloader.
     *
     * @param  urls    the runtime jar URLs
     * @param  parent  the runtime classloader
     */
    public CoreClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }


    //
    //---- Protected methods --------------------------------------------------
    //

    /**
     * Load a class, defining core package classes here first.
     *
     * @param  name     the binary class name
     * @param  resolve  whether to resolve the class
     *
     * @return  the class
     */
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1 || !CORE_PACKAGE.equals(name.substring(0, dotIndex)))
        {
            return super.loadClass(name, resolve);
        }

        synchronized (getClassLoadingLock(name))
        {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null)
            {
                try
                {
                    clazz = findClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve)
            {
                resolveClass(clazz);
            }
            return clazz;
        }
    }

}
