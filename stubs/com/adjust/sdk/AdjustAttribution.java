package com.adjust.sdk;

/** Stand-in for the Adjust SDK (its service can't be had): an install's attribution. */
public class AdjustAttribution {
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
}
