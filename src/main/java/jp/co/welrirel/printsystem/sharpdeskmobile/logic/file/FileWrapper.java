/*
 * Wraps a File so file arrays can be sorted by name. compareTo orders by the exact, case-sensitive
 * name text, and equals compares the same names, so the two agree.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.io.File;

/**
* File比較のためにラップしたクラス
*
*/
class FileWrapper implements Comparable{

	/** ファイル */
    private final File file;

    /**
     * コンストラクタ.
     *
     * @param file ラップするファイル
     */
    public FileWrapper(File file) {
        this.file = file;
    }

    @Override
	public boolean equals(Object o) {
        // Only another FileWrapper can be equal; parent directories are ignored, so same-named
        // files in different folders are equal.
        if (o == null || !(o instanceof FileWrapper)) {
            return false;
        }
        FileWrapper wrapper = (FileWrapper) o;
        return file.getName().equals(wrapper.getFile().getName());
    }
    /**
     * ファイル名で比較する(大文字小文字を区別する)
    * @see java.lang.Comparable#compareTo(java.lang.Object)
    */
    @Override
	public int compareTo(Object obj) {
        // A non-FileWrapper argument fails this cast with ClassCastException.
        FileWrapper thatFileWrapper = (FileWrapper) obj;

        if (file.getName().compareTo(thatFileWrapper.getFile().getName()) > 0) {
            return 1;
        } else if (file.getName().compareTo(thatFileWrapper.getFile().getName()) < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * ファイルを返す.
     */
    public File getFile() {
        return file;
    }

    /**
     * equalsと矛盾しない固定値を返す.
     */
    @Override
	public int hashCode() {
        // Every instance returns the same value, so wrappers that equals matches always share a
        // hash.
        return 1;
    }
}
