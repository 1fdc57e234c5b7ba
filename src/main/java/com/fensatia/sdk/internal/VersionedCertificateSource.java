/*
 * Chooses where trusted certificates come from, based on the protocol version stored under the
 * appVersion property. From 1.4 on it uses a StoredCertificates string set, from 1.2 a
 * PinnedCertificateStore, and below 1.2 it supports no source at all. Every call re-reads the
 * version, so a version change takes effect on the next call.
 */
package com.fensatia.sdk.internal;

import java.security.cert.Certificate;
import java.util.Set;

public final class VersionedCertificateSource
        implements CertificateSet {
	private final String appVersion;
	private final PropertyStore properties;
	private final SettingsStore settings;
	private final StringSets setStore;
	private CertificateSet delegate;

	public VersionedCertificateSource(String appVersion,
									  PropertyStore properties,
									  SettingsStore settings,
									  StringSets setStore) {
		this.appVersion = appVersion;
		this.properties = properties;
		this.settings = settings;
		this.setStore = setStore;
	}

	@Override public final boolean contains(Certificate value) {
		return selectDelegate().contains(value);
	}

	@Override public final Set<Certificate> getCertificates() {
		return selectDelegate().getCertificates();
	}

	private CertificateSet selectDelegate() {
		ProtocolVersion version = new ProtocolVersion(properties.getProperty(appVersion));
		// The delegate is kept across calls and replaced only when the version moves into a band
		// that needs the other type; moving from 1.3 to 1.5, for example, swaps the pinned store
		// for the stored set.
		if (version.isAtLeast(new ProtocolVersion("1.4"))) {
			if (delegate == null ||
					!(delegate instanceof StoredCertificates)) {
				delegate = new StoredCertificates(appVersion, setStore);
			}
		} else if (version.isAtLeast(new ProtocolVersion("1.2"))) {
			if (delegate == null ||
					!(delegate instanceof PinnedCertificateStore)) {
				delegate = new PinnedCertificateStore(appVersion, settings);
			}
		} else {
			delegate = null;
			throw new UnsupportedOperationException();
		}
		return delegate;
	}
}
