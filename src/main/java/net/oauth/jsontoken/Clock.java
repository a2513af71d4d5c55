package net.oauth.jsontoken;

import org.joda.time.Instant;

/**
 * Supplies the current time behind an interface, so any implementation can be passed in.
 */
public interface Clock {
    public Instant now();

    /**
     * Returns true iff the current time is in the time interval bounded by notBefore and notAfter.
     */
    public boolean isCurrentTimeInInterval(Instant notBefore, Instant notAfter);
}
