/*
 * Turns device-context settings for remote scanning into a map of request parameters. The flag and
 * vkey always go into the map. The timeout, host and code are added only when the flag is true and
 * each is non-empty, so setting them while the flag is false has no effect on the request.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SetDeviceContextRequestOption extends RemoteScanRequestOptions {
    private String vkey;
    
    private boolean enableRemoteScanJob;
    
    /** Only sent when enableRemoteScanJob is true. */
    private String remoteScanTimeOut;
    
    /** Only sent (URL-encoded) when enableRemoteScanJob is true. */
    private String remoteScanHost;
    
    /** Only sent when enableRemoteScanJob is true. */
    private String remoteScanCode;


	public boolean getEnableRemoteScanJob() {
		return enableRemoteScanJob;
	}

	public void setEnableRemoteScanJob(boolean value) {
		this.enableRemoteScanJob = value;
	}

	public String getVkey() {
	    return vkey;
	}

	public void setVkey(String value) {
	    this.vkey = value;
	}
	
	public String getRemoteScanTimeOut() {
        return remoteScanTimeOut;
    }
	
	public void setRemoteScanTimeOut(String value) {
	    this.remoteScanTimeOut = value;
	}
	
	public String getRemoteScanHost() {
        return remoteScanHost;
    }

	public void setRemoteScanHost(String value) {
	    this.remoteScanHost = value;
	}
	
	public String getRemoteScanCode() {
    	return remoteScanCode;
	}
	
	public void setRemoteScanCode(String value) {
        this.remoteScanCode = value;
	}

    /**
     * Builds the request parameters.
     * @return parameter map
     */
	@Override
	public Map<String, String> getRequestParameter() {
		Map<String, String> optionMap = new HashMap<String, String>();

	    // Boolean.toString gives the text "true" or "false".
	    optionMap.put("enableRemoteScanJob", Boolean.toString(this.enableRemoteScanJob));
	    // The vkey is URL-encoded with the single-argument URLEncoder.encode, which uses the
	    // platform's default charset.
	    optionMap.put("vkey", URLEncoder.encode(this.vkey));

	    // With the flag false the map has exactly two entries, for example
	    // {enableRemoteScanJob=false, vkey=...}.
	    if (this.enableRemoteScanJob) {

	    	if (this.remoteScanTimeOut != null && this.remoteScanTimeOut.length() > 0) {
	            optionMap.put("remoteScanTimeOut", this.remoteScanTimeOut);
	    	}

	    	if (this.remoteScanHost != null && this.remoteScanHost.length() > 0) {
	    		 // Among the optional values only the host is URL-encoded; timeout and code are
	    		 // put as given.
	    		 optionMap.put("remoteScanHost", URLEncoder.encode(this.remoteScanHost));
	    	}

	    	if (this.remoteScanCode != null && this.remoteScanCode.length() > 0) {
	    		optionMap.put("remoteScanCode", this.remoteScanCode);
	    	}
	    }

		return optionMap;
	}

}
