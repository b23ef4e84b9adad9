/*
 * Manages named server environments, each a set of service base URLs. Custom environments live in
 * a serialized map in the app's cache directory. Add, edit and delete each load the whole map with
 * getCustomEnvironments, change it, and write it back with saveCustomEnvironments. Any other name
 * is resolved from string resources named after the environment and the service.
 * setSelectedEnvironment stores the chosen name in reader preferences and installs the resolved
 * Environment in the shared core state.
 */
package com.fenvevo.merchant.reader.util;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.ReaderModuleCoreState.Environment;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class EnvironmentUtil {

    public static void addCustomEnvironment(String environment,
                                            String apiUrl,
                                            String hardwareMobileUrl,
                                            String emvUrl,
                                            String dashboardUrl,
                                            String receiptsUrl,
                                            String authUrl) {
        // An existing entry with the same name is replaced, since the map is keyed by name. If the
        // file is absent or cannot be read, the map starts empty and the save replaces whatever
        // the file held.
        Environment env = new Environment(environment, apiUrl, hardwareMobileUrl, emvUrl, dashboardUrl, receiptsUrl, authUrl);
        Map<String, Environment> customEnvironments = getCustomEnvironments();
        if (customEnvironments == null) {
            customEnvironments = new HashMap<>();
        }
        customEnvironments.put(environment, env);
        saveCustomEnvironments(customEnvironments);
    }

    public static void deleteCustomEnvironment(String environment) {
        Map<String, Environment> customEnvironments = getCustomEnvironments();
        if (customEnvironments == null) {
            return;
        }
        Environment env = customEnvironments.get(environment);
        // The file is rewritten only when the name was present, so deleting an unknown name leaves
        // it untouched.
        if (env != null) {
            customEnvironments.remove(environment);
            saveCustomEnvironments(customEnvironments);
        }
    }

    public static void editSelectedEnvironment(String oldEnvironmentName,
                                               String environment,
                                               String apiUrl,
                                               String hardwareMobileUrl,
                                               String emvUrl,
                                               String dashboardUrl,
                                               String receiptsUrl,
                                               String authUrl) {
        Environment env = new Environment(environment, apiUrl, hardwareMobileUrl, emvUrl, dashboardUrl, receiptsUrl, authUrl);
        Map<String, Environment> customEnvironments = getCustomEnvironments();
        if (customEnvironments == null) {
            customEnvironments = new HashMap<>();
        }
        // Removing before putting matters when the name is unchanged, because the other order
        // would delete the entry just stored. Renaming to a name that already exists overwrites
        // that entry.
        customEnvironments.remove(oldEnvironmentName);
        customEnvironments.put(environment, env);
        saveCustomEnvironments(customEnvironments);
    }

    public static String getAPIUrlForEnvironment(String selectedEnvironment, String service) {
        int endpointRes = getURLResIdForEnvironment(selectedEnvironment, service);
        // getIdentifier returns 0 when no such string exists, and getString then throws
        // Resources.NotFoundException.
        return ReaderModuleCoreState.Instance().getContext().getString(endpointRes);
    }

    public static Map<String, Environment> getCustomEnvironments() {
        // The system can clear the cache directory, so custom environments may disappear; a
        // missing file yields null.
        File fCustomEnvironments = new File(ReaderModuleCoreState.Instance().getContext().getCacheDir(), "reader_custom_environments");
        if (fCustomEnvironments.exists()) {
            FileInputStream inputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                inputStream = new FileInputStream(fCustomEnvironments.getPath());
                objectInputStream = new ObjectInputStream(inputStream);
                // Any read or cast failure is caught and printed, and the method falls through to
                // return null, the same result as having no file.
                return (Map<String, Environment>) objectInputStream.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    objectInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static Environment getEnvironment(String environment) {
        Map<String, Environment> customEnvironments = getCustomEnvironments();
        // Custom environments take precedence over resource-defined ones with the same name.
        if (customEnvironments != null && customEnvironments.containsKey(environment)) {
            return customEnvironments.get(environment);
        } else {
            // Each service name becomes part of a resource name, so all six strings must exist for
            // this environment or the lookup fails.
            String apiUrl = getAPIUrlForEnvironment(environment, "api");
            String hardwareMobileUrl = getAPIUrlForEnvironment(environment, "hardware_mobile_edge");
            String emvUrl = getAPIUrlForEnvironment(environment, "emv");
            String dashboardUrl = getAPIUrlForEnvironment(environment, "dashboard");
            String receiptsUrl = getAPIUrlForEnvironment(environment, "receipts");
            String authUrl = getAPIUrlForEnvironment(environment, "auth");
            return new Environment(environment, apiUrl, hardwareMobileUrl, emvUrl, dashboardUrl, receiptsUrl, authUrl);
        }
    }

    public static void setSelectedEnvironment(String environment) {
        String.format("Using environment: %s", environment);
        // The name is saved before it is resolved, so a name that fails to resolve is still stored
        // in preferences.
        ReaderModuleCoreState.Instance().get(ReaderPreferencesManager.class)
                .setKV("environment_name", environment);
        Environment env = getEnvironment(environment);
        ReaderModuleCoreState.Instance().setEnvironment(env);
    }

    private static String getPackageName() {
        return ReaderModuleCoreState.Instance().getContext().getPackageName();
    }

    private static int getURLResIdForEnvironment(String selectedEnvironment, String service) {
        // Builds a fully qualified name made of the package, then ":string/", then the fixed
        // prefix followed by the environment and service joined by underscores. Environment stage
        // with service api ends in "_stage_api". Because the name carries the type and package,
        // getIdentifier needs neither as separate arguments.
        String endpointResName = String.format("%s:%s/sumup_url_%s_%s", getPackageName(), "string", selectedEnvironment, service);
        return ReaderModuleCoreState.Instance().getContext().getResources().getIdentifier(endpointResName, null, null);
    }

    private static void saveCustomEnvironments(Map<String, Environment> customEnvironments) {
        File fCustomEnvironments = new File(ReaderModuleCoreState.Instance().getContext().getCacheDir(), "reader_custom_environments");
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = new FileOutputStream(fCustomEnvironments.getPath());
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(customEnvironments);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The object stream is closed first so its buffered bytes are flushed to the file
            // stream before that stream closes.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
