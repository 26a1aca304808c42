/*
 * Holds the SSL setup state as a flag, a setup time, the file names of the private key, CA chain
 * and certificate, and a map of certificate properties. The flag and time setters take boxed
 * values, so callers can pass null, and the getters still return primitives. toString prints every
 * field except the certificate map.
 */
package com.valsaria.chariot.system;

import java.util.Map;

public class SslStatus {

	private boolean isSslSetup = false;
	private long setupOn = 0;
	private String privateKeyFilename = null;
	private String caChainFilename = null;
	private String certificateFilename = null;

	/**
	 * Stored and returned by reference, with no copy made, so changes to the caller's map show
	 * through here.
	 */
	private Map<String, Object> certificate = null;

	public boolean isSslSetup() {
		return isSslSetup;
	}

	public void setSslSetup(Boolean isSslSetup) {
		// A null argument is stored as false, so setSslSetup(null) leaves the status not set up.
		this.isSslSetup = isSslSetup!=null ? isSslSetup : false;
	}

	public long getSetupOn() {
		return setupOn;
	}

	public void setSetupOn(Long setupOn) {
		// A null argument is stored as 0, the same value the field starts with.
		this.setupOn = setupOn!=null ? setupOn : 0;
	}

	public String getPrivateKeyFilename() {
		return privateKeyFilename;
	}

	public void setPrivateKeyFilename(String privateKeyFilename) {
		this.privateKeyFilename = privateKeyFilename;
	}

	public String getCaChainFilename() {
		return caChainFilename;
	}

	public void setCaChainFilename(String caChainFilename) {
		this.caChainFilename = caChainFilename;
	}

	public String getCertificateFilename() {
		return certificateFilename;
	}

	public void setCertificateFilename(String certificateFilename) {
		this.certificateFilename = certificateFilename;
	}

	public Map<String, Object> getCertificate() {
		return certificate;
	}

	public void setCertificate(Map<String, Object> certificate) {
		this.certificate = certificate;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SslStatus [isSslSetup=");
		builder.append(isSslSetup);
		builder.append(", setupOn=");
		builder.append(setupOn);
		builder.append(", privateKeyFilename=");
		builder.append(privateKeyFilename);
		builder.append(", caChainFilename=");
		builder.append(caChainFilename);
		builder.append(", certificateFilename=");
		builder.append(certificateFilename);
		builder.append("]");
		return builder.toString();
	}
}
