package org.midaza.launch;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the runtime jar, asking its parent first. A new one is made for each pass, and the
 * relaunch teardown waits for the old one to be garbage collected.
 */
public class RuntimeClassLoader extends URLClassLoader
{

    //
    //---- Constructors -------------------------------------------------------
    //

    /**
     * Create a runtime classloader.
     *
     * @param  urls    the runtime jar URLs
     * @param  parent  the parent classloader
     */
    public RuntimeClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

}
