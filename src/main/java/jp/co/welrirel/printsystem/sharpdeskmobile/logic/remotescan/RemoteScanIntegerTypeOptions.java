/*
 * Base for numeric scan options. Subclasses seed a range and default in setValues, after which
 * MFP-supplied limits may only tighten the range, and a new default is accepted only inside the
 * range as it stands at that moment.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

public abstract class RemoteScanIntegerTypeOptions {

    /**
     * 選択可能オプションの最小値
     */
    int minimumValue;

    /**
     * 選択可能オプションの最大値
     */
    int maximumValue;

    /**
     * 既定値
     */
    int defaultValue;
    
    /**
     * setValues runs from this constructor before subclass field initializers, so implementations
     * must set only these inherited fields.
     */
    RemoteScanIntegerTypeOptions() {
        setValues();
    }
    
    /**
     * 選択可能オプションの値を設定する
     * （選択肢範囲と既定値を設定する）
     */
    protected abstract void setValues();
    
    /**
     * 選択可能オプションの最小値を取得する
     * @return 選択可能オプションの最小値
     */
    public int getMinimumValue() {
        // Example with PagesPerFileOption: the minimum starts at 0; setMinimumValue(1) makes it 1,
        // and a later setMinimumValue(0) leaves it at 1.
        return minimumValue;
    }

    /**
     * 選択可能オプションの最小値を設定する
     * @param minimumValue 選択可能オプションの最小値
     */
    public void setMinimumValue(int minimumValue) {
        //指定値が現在の最小値より大きい場合のみ範囲を狭める
        if(this.minimumValue < minimumValue)
            this.minimumValue = minimumValue;
    }

    /**
     * 選択可能オプションの最大値を取得する
     * @return 選択可能オプションの最大値
     */
    public int getMaximumValue() {
        return maximumValue;
    }

    /**
     * 選択可能オプションの最大値を設定する
     * @param maximumValue 選択可能オプションの最大値
     */
    public void setMaximumValue(int maximumValue) {
        //指定値が現在の最大値より小さい場合のみ範囲を狭める
        if(this.maximumValue > maximumValue)
            this.maximumValue = maximumValue;
    }

    /**
     * 既定値を取得する
     * @return 既定値
     */
    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * 既定値を設定する
     * @param defaultValue 既定値
     */
    public void setDefaultValue(int defaultValue) {
        //指定値が選択可能範囲内にあれば設定
        if (minimumValue <= defaultValue && defaultValue <= maximumValue) {
            // Set the range first: after setMaximumValue(50), setDefaultValue(60) is ignored and
            // the old default remains.
            this.defaultValue = defaultValue;
        }
    }
}
