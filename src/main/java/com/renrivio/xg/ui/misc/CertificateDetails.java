/*
 * Parses a block of labelled certificate text into issuer and recipient entities, a validity
 * range, a verify-error status and a serial number. populateDetails first has
 * extractCertificateDetails find all seven labels; that step throws if any label, its value or a
 * following line break is missing. populateDetails then builds each part through the setters,
 * which replace null with empty text. Any exception makes it return false, and fields set before
 * the failure keep their new values.
 */
package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.DisplayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides easy access to different details of a certificate such 
 * as: server host, serial number, start/end dates, certificate status.
 * 
 *
 */
public class CertificateDetails 
{
	/**
	 * Until a setter runs, these fields are null.
	 */
	private Entity issuer;
	private Entity recipient;
	private Validity validity;
	private String status;
	private String serialNumber;
	
	/// keys out of the certificate details string
	private static final String KEY_SERVER = "KEY_SERVER";
	private static final String KEY_ISSUED_TO = "KEY_ISSUED_TO";
	private static final String KEY_ISSUED_BY = "KEY_ISSUED_BY";
	private static final String KEY_SERIAL_NUMBER = "KEY_SERIAL_NUMBER";
	private static final String KEY_START_DATE = "KEY_START_DATE";
	private static final String KEY_END_DATE = "KEY_END_DATE";
	private static final String KEY_STATUS = "KEY_STATUS";
	private static final String DELIMITER	= " -------- ";

	/**
	 * Maps each internal key to the label searched for in the raw text. KEY_STATUS is found under
	 * the label "Verify Error".
	 */
	private static Map sentKeys = new HashMap();
	
	static {
		CertificateDetails.sentKeys.put(KEY_SERVER, "Server");
		CertificateDetails.sentKeys.put(KEY_ISSUED_TO, "Issued To");
		CertificateDetails.sentKeys.put(KEY_ISSUED_BY, "Issued By");
		CertificateDetails.sentKeys.put(KEY_SERIAL_NUMBER, "Serial Number");
		CertificateDetails.sentKeys.put(KEY_START_DATE, "Start Date");
		CertificateDetails.sentKeys.put(KEY_END_DATE, "End Date");
		CertificateDetails.sentKeys.put(KEY_STATUS, "Verify Error");
	}

	/**
	 * Returns true only when every label is found and parsed. A null rawLines throws inside the
	 * extraction step, so it also gives false.
	 */
	public boolean populateDetails(String rawLines)  {
		boolean success = false;
		try {
			Map certProps = extractCertificateDetails(rawLines);
			setIssuer((String)certProps.get(KEY_ISSUED_BY));
			setRecipient((String)certProps.get(KEY_ISSUED_TO));
			setValidity((String)certProps.get(KEY_START_DATE),
					(String)certProps.get(KEY_END_DATE));
			setStatus((String)certProps.get(KEY_STATUS));
			setSerialNumber((String)certProps.get(KEY_SERIAL_NUMBER));
			success = true;
		} catch (Exception e) {
		}

		return success;
	}
	
	public static class Entity
	{
		private String name = "";
		private String country = "";
		private String organization = "";
		
		private static final String COUNTRY_KEY = "C";
		private static final String NAME_KEY = "CN";
		private static final String ORG_KEY = "O";
		
		
		public String getCountry() {
			return this.country;
		}
		
		public String getHostName() {
			return this.name;
		}
		
		public String getOrganization() {
			return this.organization;
		}
		
		public void parse(String text) throws Exception
		{
			if (text == null) return;
			
			// Splits on slashes into key=value parts. For example, "/C=US/O=Example/CN=host" gives
			// an empty leading part, which is skipped, and then sets country, organization and
			// name. Keys are compared without regard to case, unknown keys are ignored, and a
			// repeated key overwrites the earlier value.
			String[] params = text.split("[/]");
			
			for (int i = 0; i < params.length; i++)
			{
				int index = params[i].indexOf("=");
				// Parts without '=' are skipped. A part such as "CN=" still sets an empty value.
				if (index < 0 || params[i].length() <= index) 
				{
					continue; // skip this malformed entry
				}
				
				String key = params[i].substring(0, index);
				String value = params[i].substring(index + 1);
				
				if (key.equalsIgnoreCase(COUNTRY_KEY)) {
					this.country = value;
					
				} else if (key.equalsIgnoreCase(NAME_KEY)) {
					this.name = value;
					
				} else if (key.equalsIgnoreCase(ORG_KEY)) {
					this.organization = value;									
				}
			}
		}
	}
	
	public static class Validity 
	{
		private String startDate = "";
		private String endDate = "";
		
		public String getEndDate() {
			return endDate;
		}
		
		/**
		 * A null date is ignored, so an unset date stays an empty string.
		 */
		public void setEndDate(String endDate) {
			if (endDate != null) {
				this.endDate = endDate;
			}
		}
		
		public String getStartDate() {
			return startDate;
		}
		
		public void setStartDate(String startDate) {
			if (startDate != null) {
				this.startDate = startDate;
			}
		}
	}
	
	public void setIssuer(String text) throws Exception {
		this.issuer = new Entity();
		this.issuer.parse(text);
	}
	
	public void setRecipient(String text) throws Exception {
		this.recipient = new Entity();
		this.recipient.parse(text);
	}
	
	public void setValidity(String startDate, String endDate) {
		this.validity = new Validity();
		this.validity.setStartDate(startDate);
		this.validity.setEndDate(endDate);
	}
	
	/**
	 * Status is kept non-null, so after a successful populateDetails getStatus never returns null.
	 */
	public void setStatus(String status) {
		if (status != null) {
			this.status = status;
		} else {
			this.status = "";
		}
	}
	
	public Entity getIssuer() {
		return this.issuer;
	}
	
	public Entity getRecipient() {
		return this.recipient;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public Validity getValidity() {
		return this.validity;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void setSerialNumber(String serialNumber) {
		if (serialNumber != null) {
			this.serialNumber = serialNumber;
		} else {
			this.serialNumber = "";
		}
	}

	/**
	 * Extracts the value following each known label and delimiter, up to the
	 * end of its line.
	 */
	private Map extractCertificateDetails(final String rawLines) throws Exception {
		Map certificateProps = new HashMap();

		Set keyset = CertificateDetails.sentKeys.keySet();
		int delimiterLen = CertificateDetails.DELIMITER.length();
		
		Iterator iter = keyset.iterator();
		while (iter.hasNext()) {
			String keyId = (String)iter.next();
			// HashMap order is unspecified, but the result does not depend on it, because each
			// label is searched for from the start of the text.
			String keyVal = (String)CertificateDetails.sentKeys.get(keyId);
			
			// Only the first occurrence of the label counts, so the same text appearing earlier
			// inside another value would be picked instead.
			int keyStartIndex = rawLines.indexOf(keyVal);
			if (0 > keyStartIndex) {
				throw new Exception("Error parsing certificate data");
			}

			// The value begins after the label and the 10-character DELIMITER. For example,
			// "Server" at index 0 gives 0 + 6 + 10 = 16.
			int valueStartIndex = keyStartIndex + keyVal.length() + delimiterLen;
			if (valueStartIndex >= rawLines.length()) {
				throw new Exception("Error parsing certificate data");
			}
			// The value runs up to the next DisplayUtil.NEW_LINE, so the last field must also end
			// with a line break or parsing fails.
			int valueEndIndex = rawLines.indexOf(DisplayUtil.NEW_LINE, valueStartIndex);
			if (0 > valueEndIndex) {
				throw new Exception("Error parsing certificate data");
			}
			String value = rawLines.substring(valueStartIndex, valueEndIndex);
			certificateProps.put(keyId, value);
		}

		return certificateProps;
	}
}
