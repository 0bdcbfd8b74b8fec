package com.bumptech.glide;

/** Stand-in for Glide (served only as an Android archive): called members only. */
public enum Priority { IMMEDIATE, HIGH, NORMAL, LOW }
