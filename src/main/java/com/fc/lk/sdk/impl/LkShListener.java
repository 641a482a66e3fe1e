package com.fc.lk.sdk.impl;

/**
 * Tells the app what happened to the splash ad.
 */
public interface LkShListener extends LkListener {
}
