/*
 * Sets ManualSizeX's minimum to 25 and maximum to 432, with a default of 420 near the top of that
 * span.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

/**
 * ManualSizeX
 *
 * OptionData
 *
 */
public class ManualSizeXOption  extends RemoteScanIntegerTypeOptions{
    @Override
    protected void setValues(){
        minimumValue = 25;
        maximumValue = 432;
        defaultValue = 420;
    }
}
