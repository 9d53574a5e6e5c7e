package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * The third part that WifiJsonParameter holds. No caller reads a value from it, so it holds none
 * and WifiJsonUtil fills nothing in.
 */
public final class PropertyParameter {
}
