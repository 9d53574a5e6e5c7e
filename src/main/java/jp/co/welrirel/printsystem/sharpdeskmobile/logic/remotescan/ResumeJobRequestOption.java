/*
 * Holds the settings of a remote scan job that is being resumed and turns them into a string map
 * of request parameters. Setters fill the fields in any order, and getRequestParameter reads them
 * all at once. It builds a new map on each call, so a setter change shows up only in the next
 * call.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

public class ResumeJobRequestOption extends RemoteScanRequestOptions {

    /**
     * Sent under the key "jobid" with no emptiness check, unlike every other field.
     */
    private String jobid;
    private String originalSize;
    private String sendSize;
    private String resolution;
    private String exposureMode;
    private String exposureLevel;
    private String manualSizeX;
    private String manualSizeY;
    private String rotation;
    
    public String getJobId() {
		return jobid;
	}

	public void setJobId(String jobid) {
		this.jobid = jobid;
	}

	public String getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(String originalSize) {
		this.originalSize = originalSize;
	}

	public String getSendSize() {
		return sendSize;
	}

	public void setSendSize(String sendSize) {
		this.sendSize = sendSize;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getExposureMode() {
		return exposureMode;
	}

	public void setExposureMode(String exposureMode) {
		this.exposureMode = exposureMode;
	}

	public String getExposureLevel() {
		return exposureLevel;
	}

	public void setExposureLevel(String exposureLevel) {
		this.exposureLevel = exposureLevel;
	}

	public String getManualSizeX() {
		return manualSizeX;
	}

	public void setManualSizeX(String manualSizeX) {
		this.manualSizeX = manualSizeX;
	}

	public String getManualSizeY() {
		return manualSizeY;
	}

	public void setManualSizeY(String manualSizeY) {
		this.manualSizeY = manualSizeY;
	}

	public String getRotation() {
		return rotation;
	}

	public void setRotation(String rotation) {
		this.rotation = rotation;
	}

	/**
	 * Builds the request parameters; only non-empty optional values are added.
	 * @return parameter map
	 */
	@Override
	public Map<String, String> getRequestParameter() {
		// A fresh HashMap per call, so callers may change the returned map without touching this
		// object's fields.
		Map<String, String> optionMap = new HashMap<String, String>();
		// Put unconditionally, so a null or empty job id still gives a "jobid" entry, since
		// HashMap accepts null values.
		optionMap.put("jobid", this.jobid);
		// Each optional field is skipped when it is null or of length zero; for example, with only
		// resolution set, the map holds just "jobid" and "Resolution".
		if (originalSize != null && originalSize.length() > 0) {
			optionMap.put("OriginalSize", this.originalSize);
		}
		if (sendSize != null && sendSize.length() > 0) {
			optionMap.put("SendSize", this.sendSize);
		}
		if (resolution != null && resolution.length() > 0) {
			optionMap.put("Resolution", this.resolution);
		}
		if (exposureMode != null && exposureMode.length() > 0) {
			optionMap.put("ExposureMode", this.exposureMode);
		}
		if (exposureLevel != null && exposureLevel.length() > 0) {
			optionMap.put("ExposureLevel", this.exposureLevel);
		}
		if (manualSizeX != null && manualSizeX.length() > 0) {
			optionMap.put("ManualSizeX", this.manualSizeX);
		}
		if (manualSizeY != null && manualSizeY.length() > 0) {
			optionMap.put("ManualSizeY", this.manualSizeY);
		}
		// Like the others, the rotation value passes as given, with no check against a list of
		// allowed keys.
		if (rotation != null && rotation.length() > 0) {
			optionMap.put("Rotation", this.rotation);
		}
		return optionMap;
	}

}
