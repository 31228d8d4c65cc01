/*
 * Implemented by the host activity. SaveWheelsetDialog casts its activity to this type, calls the
 * setters and then calls markSaved after saving.
 */
package org.quavedex.wheeler;

/**
 * Callbacks to the screen that holds the current wheelset: its id, gid and name, and the
 * unsaved-changes marker in its title.
 */
interface WheelsetListener {
    public void setWheelsetId(long wheelsetId);

    public void setGid(String gid);

    public void setSubtitle(String subtitle);

    public void refreshTitle();

    public void markSaved();

    public long getWheelsetId();
}
