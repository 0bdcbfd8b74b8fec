package com.bumptech.glide.load;

/** Stand-in for Glide (served only as an Android archive): called members only. */
public enum DataSource { LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE }
