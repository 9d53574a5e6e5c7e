/*
 * Holds the job id for a job-status request and turns it into a one-entry parameter map keyed
 * "jobid".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

/**
 * GetJobStatusRequestOption
 *
 * イメージスキャン機能のオプションを保持します。
 *
 */
public class GetJobStatusRequestOption extends RemoteScanRequestOptions{

    private String _jobid;

    public String getJobId() {
        return _jobid;
    }

    public void setJobId(String jobid){
        this._jobid = jobid;
    }

    /**
     * The id is put without a null or empty check, so an unset id gives a map with "jobid" mapped
     * to null.
     */
    @Override
    public Map<String,String> getRequestParameter(){
        Map<String,String> parameter = new HashMap<>();
        parameter.put("jobid", this._jobid);
        return parameter;
    }
}
