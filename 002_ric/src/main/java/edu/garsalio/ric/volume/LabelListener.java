package edu.garsalio.ric.volume;

public interface LabelListener {

    /**
     * Notification that a label has changed.
     */
    public void labelChanged();

}
