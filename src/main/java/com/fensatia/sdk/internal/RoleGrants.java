package com.fensatia.sdk.internal;

import java.util.Map;
import java.util.Set;

/**
 * Maps grant keys to sets of strings for one role.
 */
public final class RoleGrants {
	public String role;
	public Map<String, Set<String>> grants;
}
