/*
 * Sets ManualSizeY's minimum to 25 and maximum to 297, with a default of 297, equal to the
 * maximum.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * ManualSizeY
 *
 * OptionData
 *
 */
public class ManualSizeYOption  extends RemoteScanIntegerTypeOptions{
    @Override
    protected void setValues(){
        minimumValue = 25;
        maximumValue = 297;
        defaultValue = 297;
    }
}
