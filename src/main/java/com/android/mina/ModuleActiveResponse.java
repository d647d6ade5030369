/*
 * A reply carrying an activities string beside the common Response fields.
 */
package com.android.mina;

public class ModuleActiveResponse extends Response {
    private String activities;

    public String getActivities() { return activities; }
    public void setActivities(String activities) { this.activities = activities; }
}
