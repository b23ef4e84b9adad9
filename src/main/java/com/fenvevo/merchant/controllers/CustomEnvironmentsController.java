/*
 * Lists, looks up, adds, deletes and selects environments by delegating to EnvironmentUtil and
 * CoreState, keeping no state of its own. The empty @Inject constructor lets the injector create
 * it.
 */
package com.fenvevo.merchant.controllers;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.EnvironmentUtil;

import java.util.List;

import javax.inject.Inject;

public class CustomEnvironmentsController {

	@Inject
	public CustomEnvironmentsController() {

	}

	public void addCustomEnvironment(@NonNull String env, @NonNull String apiUrl, @NonNull String webUrl, @NonNull String oauthUrl) {
		EnvironmentUtil.addCustomEnvironment(env, apiUrl, webUrl, oauthUrl);
	}

	/**
	 * Linear scan with a case-sensitive equals on each name; no match, or a null env when every
	 * name is non-null, gives false.
	 */
	public boolean containsEnvironment(final String env) {
		List<CoreState.Environment> availableEnvironments = EnvironmentUtil.getEnvironmentsAsList();
		for (CoreState.Environment environment : availableEnvironments) {
			if (environment.getName().equals(env)) {
				return true;
			}
		}

		return false;
	}

	public List<CoreState.Environment> getEnvironments() {
		return EnvironmentUtil.getEnvironmentsAsList();
	}

	/**
	 * The selection is read from CoreState, while setSelectedEnvironment writes it through
	 * EnvironmentUtil.
	 */
	public String getSelectedEnvironment() {
		return CoreState.Instance().getSelectedEnvironment();
	}

	public CoreState.Environment getEnvironmentByName(@NonNull final String env) {
		return EnvironmentUtil.getEnvironment(env);
	}

	public void deleteCustomEnvironment(@NonNull final String env) {
		EnvironmentUtil.deleteCustomEnvironment(env);
	}

	public void setSelectedEnvironment(@NonNull final String env) {
		EnvironmentUtil.setSelectedEnvironment(env);
	}
}
