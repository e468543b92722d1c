/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (play-services-ads,
 * not served): the status MobileAds.initialize reports; this host has no ad adapters to list.
 */
package com.google.android.gms.ads.initialization;

/**
 * A class with no members; the real InitializationStatus is an interface with
 * getAdapterStatusMap().
 */
public class InitializationStatus {
}
