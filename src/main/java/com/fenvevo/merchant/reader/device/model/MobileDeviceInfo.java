/*
 * Reports app, OS and device details to callers. The app version comes from the package manager,
 * OS and hardware values come from Build constants, the language from the default Locale, and the
 * device id from the shared ReaderModuleCoreState. The getters keep no state of their own. Most of
 * them catch failures and return an empty string, which keeps their @NonNull promise, while the
 * version code falls back to -1.
 */
package com.fenvevo.merchant.reader.device.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import java.util.Locale;

/**
 * Extracts parameters of mobile phone hardware and software.
 */
public final class MobileDeviceInfo {

  public MobileDeviceInfo() {
    super();
  }

  /**
   * Value that the string getters return whenever their lookup throws.
   */
  private static final String EMPTY = "";

  @NonNull
  public String getAppVersionName(@NonNull Context context) {
    String appVersionName;
    try {
      appVersionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException exception) {
      appVersionName = EMPTY;
    }
    return appVersionName;
  }

  public int getAppVersionCode(@NonNull Context context) {
    // -1 is the value returned when the package lookup fails, so callers should read a negative
    // result as unknown.
    int versionCode = -1;
    try {
      // Looks up the app's own package by its own name, with no extra flags.
      versionCode = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0)
          .versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to -1 when the package cannot be found
    }
    return versionCode;
  }

  @NonNull
  public String getSystemName() {
    return "Android";
  }

  @NonNull
  public String getSystemVersion() {
    String systemVersion;
    try {
      systemVersion = Build.VERSION.RELEASE;
    } catch (Exception exception) {
      systemVersion = EMPTY;
    }
    return systemVersion;
  }

  @NonNull
  public String getDeviceModel() {
    String deviceModel;
    try {
      deviceModel = Build.MODEL;
    } catch (Exception exception) {
      deviceModel = EMPTY;
    }
    return deviceModel;
  }

  @NonNull
  public String getDeviceManufacturer() {
    String deviceManufacturer;
    try {
      deviceManufacturer = Build.MANUFACTURER;
    } catch (Exception exception) {
      deviceManufacturer = EMPTY;
    }
    return deviceManufacturer;
  }

  @NonNull
  public String getDeviceId() {
    // There is no catch here, so an IdentityModel with a non-null device UUID must already be
    // registered in ReaderModuleCoreState; otherwise the call fails and the exception reaches the
    // caller.
    return ((IdentityModel) ReaderModuleCoreState.Instance().get(IdentityModel.class))
        .getDeviceUUID().toString();
  }

  @NonNull
  public String getLanguage() {
    String language;
    try {
      // Returns the default locale's language code, for example "en" for an English default
      // locale.
      language = Locale.getDefault().getLanguage();
    } catch (Exception exception) {
      language = EMPTY;
    }
    return language;
  }

  @NonNull
  public String getBundleIdentifier(@NonNull Context context) {
    String bundleIdentifier;
    try {
      // The package name is what this platform reports as the bundle identifier.
      bundleIdentifier = context.getPackageName();
    } catch (Exception exception) {
      bundleIdentifier = EMPTY;
    }
    return bundleIdentifier;
  }
}
