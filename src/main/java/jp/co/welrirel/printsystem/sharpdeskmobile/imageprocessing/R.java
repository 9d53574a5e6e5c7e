package jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing;

public final class R {
    private R() {
        // このクラスからインスタンスが生成されないようにprivateなコンストラクタを持たせる
    }
}
