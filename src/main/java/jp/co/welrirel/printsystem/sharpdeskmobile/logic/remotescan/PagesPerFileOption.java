/*
 * Sets a starting range of 0 to 99 with default 0; the setters can only narrow this range.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

public class PagesPerFileOption extends RemoteScanIntegerTypeOptions {

    @Override
    protected void setValues() {
        minimumValue = 0;
        maximumValue = 99;
        defaultValue = 0;
    }
}
