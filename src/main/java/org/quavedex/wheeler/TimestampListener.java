package org.quavedex.wheeler;

/**
 * Callbacks for starting and stopping a timer and for setting its timestamp, title and subtitle.
 */
interface TimestampListener {
    public void setTimestamp(long timestamps);

    public void setTitle(String format);

    public void setSubtitle(String label);

    public void onStarted();

    public void onStopped();

    public long getTimestamp();
}
