package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/** Part of a server-driven screen section (the backend's "toggle_conditions" entries); the app reads nothing from it yet. */
public class ToggleCondition implements Serializable {
}
