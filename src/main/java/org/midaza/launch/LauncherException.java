package org.midaza.launch;

/**
 * The checked exception the launcher throws with a message. Its message is handed to
 * reportError.
 */
public class LauncherException extends Exception
{

    //
    //---- Constructors -------------------------------------------------------
    //

    /**
     * Create an exception with a message.
     *
     * @param  message  the error message
     */
    public LauncherException(String message)
    {
        super(message);
    }

}
