/*
 * Stand-in for the License4j runtime (com.license4j), which no package registry serves.
 * It carries only the members that the Chariot licence service calls, and it ALWAYS REFUSES:
 * every validation leaves the status "not validated" (never valid), whatever key, file, server,
 * product, feature or date is given. It holds no key, no check and no bypass, and it writes no
 * licence file.
 */
package com.license4j;

import java.net.InetAddress;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

public final class License
{
	/** Code of the single status this stand-in ever reports. */
	private static final int CODE_NOT_VALIDATED = 1000;
	private static final String MESSAGE_NOT_VALIDATED = "License not validated: the License4j runtime is not available (stand-in always refuses)";

	private static final License INSTANCE = new License();

	/**
	 * The status is fixed at not valid, code 1000, and is never replaced, unlike License4j, where
	 * validation updates it.
	 */
	private final Status status = new Status(false, CODE_NOT_VALIDATED, MESSAGE_NOT_VALIDATED);
	private final LicenseInformation licenseInformation = new LicenseInformation();
	private final LicenseeInformation licenseeInformation = new LicenseeInformation();
	private final SystemInformation systemInformation = new SystemInformation();
	private StatusChangeListener statusChangeListener;

	private License()
	{
	}

	public static License getInstance()
	{
		return INSTANCE;
	}

	public Builder getBuilder()
	{
		return new Builder();
	}

	public void setStatusChangeListener(StatusChangeListener statusChangeListener)
	{
		// The listener is stored but never called, because the status never changes, unlike
		// License4j, which reports status changes to it.
		this.statusChangeListener = statusChangeListener;
	}

	public Status getStatus()
	{
		return status;
	}

	/** Refuses: the status stays not valid. */
	public void validate()
	{
	}

	/** Refuses whatever key is given: the status stays not valid. */
	public void validate(String key)
	{
	}

	/** Nothing is ever valid, so there is nothing to invalidate. */
	public void invalidate()
	{
	}

	public LicenseInformation getLicenseInformation()
	{
		return licenseInformation;
	}

	public LicenseeInformation getLicenseeInformation()
	{
		return licenseeInformation;
	}

	public SystemInformation getSystemInformation()
	{
		return systemInformation;
	}

	/** Settings are taken and dropped: with no runtime they change nothing. */
	public static final class Builder
	{
		private Builder()
		{
		}

		public Builder file(String file)
		{
			return this;
		}

		public Builder server(String server)
		{
			return this;
		}

		public Builder product(String product)
		{
			return this;
		}

		public Builder feature(String key, String value)
		{
			return this;
		}

		public void build()
		{
		}
	}

	public static final class Status
	{
		private final boolean valid;
		private final int code;
		private final String message;

		private Status(boolean valid, int code, String message)
		{
			this.valid = valid;
			this.code = code;
			this.message = message;
		}

		public boolean isValid()
		{
			return valid;
		}

		public int getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		@Override
		public String toString()
		{
			return "Status [valid=" + valid + ", code=" + code + ", message=" + message + "]";
		}
	}

	public interface StatusChangeListener
	{
		void onStatusChange(Status status);
	}

	public static final class Feature
	{
		private final String key;
		private final String value;

		private Feature(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}
	}

	/** No licence is ever installed: no key, no dates, no features. */
	public static final class LicenseInformation
	{
		private LicenseInformation()
		{
		}

		public String getLicenseKey()
		{
			return null;
		}

		public ZonedDateTime getExpirationDateTime()
		{
			return null;
		}

		public ZonedDateTime getActivationDateTime()
		{
			return null;
		}

		public int getValidDays()
		{
			return 0;
		}

		public List<Feature> getFeatures()
		{
			return Collections.emptyList();
		}

		public String getLicenseDataSaveLocation()
		{
			return null;
		}

		public String getFingerprint()
		{
			return null;
		}

		/** An offline usage request needs the runtime: refused. */
		public String getOfflineUsageRequestText(String key)
		{
			throw new UnsupportedOperationException("Offline usage request refused: the License4j runtime is not available");
		}
	}

	/** No licence, so no licensee. */
	public static final class LicenseeInformation
	{
		private LicenseeInformation()
		{
		}

		public String getFullName()
		{
			return null;
		}

		public String getEMail()
		{
			return null;
		}

		public String getCompany()
		{
			return null;
		}
	}

	/** What the JVM tells of this machine; no hardware fingerprint is taken. */
	public static final class SystemInformation
	{
		private SystemInformation()
		{
		}

		public String getOSUserName()
		{
			return System.getProperty("user.name");
		}

		public String getOSHostName()
		{
			try
			{
				return InetAddress.getLocalHost().getHostName();
			}
			catch(Exception e)
			{
				return null;
			}
		}

		public String getDomainName()
		{
			return null;
		}

		public String getOSFamily()
		{
			return System.getProperty("os.name");
		}

		public String getJava()
		{
			return System.getProperty("java.version");
		}

		public int getCPUCoreCount()
		{
			return Runtime.getRuntime().availableProcessors();
		}

		/**
		 * Fixed at false here; License4j detects virtual, cloud and container hosts.
		 */
		public boolean isVirtual()
		{
			return false;
		}

		public boolean isCloud()
		{
			return false;
		}

		public boolean isContainer()
		{
			return false;
		}

		public String getFingerprint()
		{
			return null;
		}
	}
}
