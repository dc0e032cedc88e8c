/*
 * Checked exception that carries a SecurityException from location access.
 */
package com.telritec.autoconnect.location;

public class LocationException extends Exception
{
    public LocationException(SecurityException securityException)
    {
        // The SecurityException is attached as suppressed, not as the cause, so getCause returns
        // null and it appears only in getSuppressed.
        addSuppressed(securityException);
    }
}
