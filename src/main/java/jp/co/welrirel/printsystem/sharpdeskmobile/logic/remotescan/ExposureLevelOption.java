/*
 * Sets the exposure level's minimum to 0, its maximum to 5 and its default to 0.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * ExposureLevel
 *
 * OptionData
 *
 */
public class ExposureLevelOption extends RemoteScanIntegerTypeOptions{

    @Override
    protected void setValues(){
        minimumValue = 0;
        maximumValue = 5;
        defaultValue = 0;
    }
}
