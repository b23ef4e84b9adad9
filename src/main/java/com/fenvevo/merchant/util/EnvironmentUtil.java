package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief A bunch of utility methods for the Environment logic
 */
public class EnvironmentUtil {

    /**
     * @brief Adds a new custom environment to the custom environments cache file
     * @param name The name of the custom environment
     * @param urlApi URL of the api for the env
     * @param urlEmv URL of the emv endpoint for the env
     * @param urlDashboard URL of the dashboard for the env
     */
    public static void addCustomEnvironment(String name, String urlApi, String urlEmv, String urlDashboard) {
        CoreState.Environment newEnv = new CoreState.Environment(name, urlApi, urlEmv, urlDashboard);
        newEnv.setCustom(true);
        Map<String, CoreState.Environment> customEnvs = getCustomEnvironments();
        if (customEnvs == null) {
            customEnvs = new HashMap<>();
        }
        customEnvs.put(name, newEnv);
        saveCustomEnvironments(customEnvs);
    }

    /**
     * @brief Removes a custom env
     * @param name The name of the custom env to remove
     */
    public static void deleteCustomEnvironment(String name) {
        Map<String, CoreState.Environment> customEnvs = getCustomEnvironments();
        if (customEnvs == null) {
            return;
        }
        CoreState.Environment env = customEnvs.get(name);
        if (env != null) {
            customEnvs.remove(name);
            saveCustomEnvironments(customEnvs);
        }
    }

    /**
     * @param env  the environment
     * @param name the key for url (api | emv | dashboard)
     * @return url
     * @brief Retrieves the API endpoint url for an environment
     */
    public static String getAPIUrlForEnvironment(String env, String name) {
        return CoreState.Instance().getContext().getString(getURLResIdForEnvironment(env, name));
    }

    /**
     * @return Collection of custom envs
     * @brief Retrieves the saved custom environments map
     */
    public static Map<String, CoreState.Environment> getCustomEnvironments() {
        File userFile = new File(CoreState.Instance().getContext().getCacheDir(), "custom_environments");
        if (userFile.exists()) {
            FileInputStream fileInputStream = null;
            ObjectInputStream inputStream = null;
            try {
                fileInputStream = new FileInputStream(userFile.getPath());
                inputStream = new ObjectInputStream(fileInputStream);
                return (Map<String, CoreState.Environment>) inputStream.readObject();
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * @param name Name of the environment to retrieve
     * @return Environment
     * @brief Retrieve an instance of a CoreState.Environment object
     */
    public static CoreState.Environment getEnvironment(String name) {
        CoreState.Environment env;
        Map<String, CoreState.Environment> customEnvs = getCustomEnvironments();
        // Attempt to find a custom env
        if (customEnvs != null && customEnvs.containsKey(name)) {
            env = customEnvs.get(name);
        }
        else {
            String apiUrl = getAPIUrlForEnvironment(name, "api");
            String emvUrl = getAPIUrlForEnvironment(name, "emv");
            String dashboardUrl = getAPIUrlForEnvironment(name, "dashboard");
            env = new CoreState.Environment(name, apiUrl, emvUrl, dashboardUrl);
        }

        return env;
    }

    /**
     * @return String[] of environment names
     * @brief gives a collection of the environment names
     */
    public static String[] getEnvironments() {
        List<String> envNames = new ArrayList<>();
        Map<String, CoreState.Environment> customEnvs = getCustomEnvironments();
        String[] stdEnvs = CoreState.Instance().getContext().getResources().getStringArray(R.array.environments);
        envNames.addAll(Arrays.asList(stdEnvs));
        if (customEnvs != null) {
            envNames.addAll(customEnvs.keySet());
        }

        // Convert the list to an array
        String[] envNamesArray = new String[envNames.size()];
        envNamesArray = envNames.toArray(envNamesArray);

        return envNamesArray;
    }

    /**
     * @return List of environments
     * @brief returns a List of the environments (complex)
     */
    public static List<CoreState.Environment> getEnvironmentsAsList() {
        List<CoreState.Environment> envList = new ArrayList<>();
        String[] stdEnvNames = CoreState.Instance().getContext().getResources().getStringArray(R.array.environments);
        List<String> stdEnvList = Arrays.asList(stdEnvNames);
        Map<String, CoreState.Environment> customEnvs = getCustomEnvironments();
        for (String envName : stdEnvList) {
            envList.add(getEnvironment(envName));
        }
        if (customEnvs != null) {
            for (CoreState.Environment env : customEnvs.values()) {
                envList.add(env);
            }
        }
        return envList;
    }

    /**
     * @return String package name
     * @brief Retrieve the package name so we don't have to hardcode it
     */
    private static String getPackageName() {
        return CoreState.Instance().getContext().getPackageName();
    }

    /**
     * @param env  name of the environment
     * @param name key for url (api | emv | dashboard)
     * @return identifier
     * @brief Retrieves the resource id for an environments URL
     */
    private static int getURLResIdForEnvironment(String env, String name) {
        String res_description = String.format("%s:%s/url_%s_%s", getPackageName(), "string", env, name);
        return CoreState.Instance().getContext().getResources().getIdentifier(res_description, null, null);
    }

    /**
     * @param env map
     * @brief saves the custom environments map to the cache file
     */
    private static void saveCustomEnvironments(Map<String, CoreState.Environment> env) {
        File userFile = new File(CoreState.Instance().getContext().getCacheDir(), "custom_environments");
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(userFile.getPath());
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(env);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param envName name of environment
     * @brief sets the given Environment name to be the only one currently used
     */
    public static void setSelectedEnvironment(String envName) {
        String.format("Using environment: %s", envName);
        CoreState.Instance().getUserPreferences().setKV("environment_name", envName);
        CoreState.Instance().setEnvironment(getEnvironment(envName));
    }

}
