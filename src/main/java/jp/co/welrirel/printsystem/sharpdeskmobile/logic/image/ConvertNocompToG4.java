/*
 * Compresses one page of raw 1-bit image data into a CCITT Group 4 style two-dimensional code and
 * writes it to a new file. convertG4 reads the file, expands each byte into eight '0'/'1'
 * characters and splits the result into rows of the given width. It puts an all-white row in front
 * so that every row has a row above it to code against. For each pair of rows, createLineRecord
 * repeats four steps: getPositionMap finds the changing positions, checkPattern picks a mode,
 * getG4String appends that mode's code and cutRecord advances the window. The finished bit string
 * gets an end code and toG4ByteArray packs it into bytes for writing. The only shared state is the
 * white and black characters and the two run-length code tables, all set by the constructor.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 *
 * CCITT4(G4)アルゴリズムを使って2次元圧縮を行う
 * 単一画像枚数に対応(複数ページには非対応)
 * 非圧縮画像ファイルを加工し圧縮画像ファイルを新たに作成する
 * 非圧縮画像データの変換モードを指定する
 * TIFF:白を0、黒を1
 * JPEG:白を1、黒を0
 *
 *
 */
public class ConvertNocompToG4 {

    /**【private】圧縮モード（白と黒）（TIFFとJPEGで白黒の値が違うので切り替えを行う）*/
    private final char whiteNum;
    /**
     * Character that stands for black in the bit strings. It is always the opposite of whiteNum,
     * so every pixel character in a row is one of the two.
     */
    private final char blackNum;

    /**【private】HashMap　圧縮変換用マップ */
    private Map<Integer, String> whiteMap;
    /**
     * Code table for black runs. Like whiteMap, it is keyed by run lengths 0 to 63 and by
     * multiples of 64 up to 1728; setMap fills it and only getBlackG4 reads it.
     */
    private Map<Integer, String> blackMap;

    /**【private】Enum　モード 縦0と縦左1から3と縦右1から3 横 白だけの場合、パス */
    enum Mode{
        /**
         * Mode that checkPattern picks for each coding step. getG4String maps it to the code it
         * emits, and cutRecord maps it to how far the window moves. The L variants mean b1 lies 1
         * to 3 pixels right of a1; the R variants mean a1 lies 1 to 3 pixels right of b1.
         */
        White, // 残りが白色のみの場合
        Pass, // パス
        Horizontal, // 横ランレングス
        Vertical_0, // 縦モード0
        Vertical_L1, // 縦モード左1
        Vertical_L2, // 縦モード左2
        Vertical_L3, // 縦モード左3
        Vertical_R1, // 縦モード右1
        Vertical_R2, // 縦モード右2
        Vertical_R3}; // 縦モード右3

    /**【private】定数 基準白始点位置kの文字列表現 */
    private static final String REF_A0_KEY = "a0";
    /**【private】定数 変色点符号化位置a1の文字列表現 */
    private static final String REF_A1_KEY = "a1";
    /**【private】定数 変色点符号化位置a2の文字列表現 */
    private static final String REF_A2_KEY = "a2";
    /**【private】定数 基準変色点第一参照位置b1の文字列表現 */
    private static final String REF_B1_KEY = "b1";
    /**【private】定数 基準変色点第二参照位置b2の文字列表現 */
    private static final String REF_B2_KEY = "b2";

    /**【private】定数 ＮＯデータ */
    private static final int NO_INDEX = -1;

    /**
     *
     * コンストラクタ
     * @param fileType 変換対象種別  TIFF or JPEG
     *
     */
    public ConvertNocompToG4(final Common.FILE_TYPE fileType) {
        this.setMap();
        // Any type other than TIFF, not only JPEG, gets the inverted mapping in which '1' is
        // white. Both final fields are assigned in each branch.
        if(fileType == Common.FILE_TYPE.TIFF){
            this.whiteNum = '0';
            this.blackNum = '1';
        }else{
            this.whiteNum = '1';
            this.blackNum = '0';
        }
    }

    /**
     * CCITT4(G4)アルゴリズムを使って2次元圧縮を行う
     * 非圧縮画像データ(rawデータ)を圧縮して加工し書き込む（ページデータを加工して書き込まない）
     *
     * @param readPagePath 読み込み対象パス
     * @param writePagePath 書き込み対象パス
     * @param width 横サイズ
     * @return 変換成功時true
     * @throws Exception 予期しない例外
     *
     */
    public boolean convertG4(
            final String readPagePath,
            final String writePagePath,
            final int width) throws Exception {
        // rawイメージを圧縮画像形式に変換 read→G4→write
        byte[] readBytes = null;
        try {
            // The whole file is read into memory before any conversion starts.
            readBytes = this.readFileToByte(readPagePath);
        } catch (IOException e) {
            // The message is printed and the same exception is rethrown, so the caller still sees
            // the failure.
            System.out.println("IOException=" + e.getMessage());
            throw e;
        }

        // 8bit→1bit変換＆対象幅に変換し参照対象配列を作成
        final String readBits = this.toBinaryString(readBytes);

        // 該当幅が割り切れない場合は異常とする
        if(readBits.length() % width != 0){
            // Rows are packed back to back with no padding to a byte boundary, so the bit count
            // (eight per byte) must be a whole number of rows. For example, 5 bytes with width 10
            // gives 40 bits and 4 rows, while 1 byte with width 12 fails here. A width of zero
            // throws ArithmeticException from the modulo instead.
            throw new Exception("width値に誤りがあります");
        }

        // 行数を計算する
        final int rowLength = readBits.length() / width;

        // 参照対象配列作成
        List<String> rowBitsList = new ArrayList<String>();

        // This all-white row of width pixels is the reference for the first real row. Each later
        // row is coded against the row before it.
        StringBuilder initWhileLineBuilder = new StringBuilder();

        for(int i = 0; i < width; i++){
            initWhileLineBuilder = initWhileLineBuilder.append(this.whiteNum);
        }

        rowBitsList.add(initWhileLineBuilder.toString());

        // 例 100,100,100 → 100,200,300 → 0-100 100-200 200-300
        for(int i = 1, startIndex = 0, endIndex = 0; i <= rowLength;){
            // Row i (counting from 1) covers characters width*(i-1) up to width*i. rowBitsList
            // therefore ends with rowLength+1 strings, each exactly width characters long.
            endIndex = width * i;

            String rowBits = readBits.substring(startIndex, endIndex);
            rowBitsList.add(rowBits);

            i++;
            startIndex = endIndex;
        }

        // 圧縮の二次元符号化
        StringBuilder g4Builder = new StringBuilder();

        // グループ4ファクシミリ符号化方式
        for(int i = 0; i < rowBitsList.size(); i++){
            // Each entry is paired with the next one, so this loop produces rowLength coded lines,
            // one per image row. An empty input file gives only the white row, no coded lines, and
            // an output holding just the end code.
            int nextrowIndex = i + 1;

            if(nextrowIndex == rowBitsList.size()){
                // 最終行
                break;
            }

            String line = rowBitsList.get(i);
            String nextLine = rowBitsList.get(nextrowIndex);
            // Strings are immutable, so the padding and cutting inside createLineRecord leave the
            // stored rows unchanged for the next pair.
            g4Builder = g4Builder.append(this.createLineRecord(line,nextLine));
        }

        // 終端符号の付加
        String g4 = g4Builder.append("000000000001000000000001").toString();

        // 圧縮したデータ書き込み
        byte[] g4Bytes = this.toG4ByteArray(g4);

        // toG4ByteArray has zero-filled the last partial byte; for an empty image the 24 end-code
        // bits become 3 bytes. Opening the output replaces any existing file at writePagePath.
        try {
            this.writeFileFromByteArray(writePagePath,g4Bytes);
        } catch (IOException e) {
            throw e;
        }

        // Failures leave by exception, so a normal return is always true.
        return true;
    }

    /**
     * 文字列圧縮コードの作成
     *
     * @param refLine 第一行
     * @param codingLine 符号化行
     *
     * @return 圧縮コード
     *
     * @throws Exception 予期しない例外
     */
    private String createLineRecord(String refLine, String codingLine) throws Exception{
        // 　アルゴリズム
        // 行の場合は各行の両端に白の周期を与えて処理する
        //
        // 【参照行】　>=0(0.0:0)<=                >=0<=
        // 【符号化行】>=0(0.0:0)a0<0>a1<1>a2<0><= >=0<=
        //
        // 【　　】の範囲を処理する
        // 【参照行】>=0(0.0:0)<= >=0<=
        // 【符号化行】>=0<= >=0a0<0>a1<1>=0<=
        //
        // 絶対パターン符号化処理 (a0, a1, a2),(b1, b2)のパターンを取得する
        // 圧縮⇒次の【　　】の範囲を設定する（以下繰り返し）
        // 【参照行】>=0(0.0:0)<= >=0<=
        // 【符号化行】>=0a0<0><1>=01<=

        // 行の両端に白を付加する 左右に白を１pixel入れることでうまくリレングス圧縮が動く
        refLine = this.whiteNum + refLine;
        // The white pixel added at each end gives a0 a known white starting colour. It also means
        // the window always ends in that right pad, which the horizontal run lengths in
        // getG4String subtract. Both strings now have length width+2 and stay equal in length.
        refLine += this.whiteNum;
        codingLine = this.whiteNum + codingLine;
        codingLine += this.whiteNum;

        String result = "";

        // isLeft is true only for the first step, whose window still starts with the left pad;
        // getG4String uses it to remove that pixel from the first white run.
        boolean isLeft = true;
        StringBuilder resultBuilder = new StringBuilder();

        // 圧縮処理
        do{
            // 絶対パターン符号化処理
            Map<String, Integer> positionMap = this.getPositionMap(refLine, codingLine);

            // 各圧縮モードの返還
            resultBuilder = resultBuilder.append(this.getG4String(positionMap ,codingLine, isLeft));

            // 対象範囲の切り取り
            String[] linesArr = this.cutRecord(positionMap, refLine, codingLine);
            // cutRecord drops the same prefix from both lines, keeping them column-aligned, so the
            // cut point becomes index 0, the next a0.
            isLeft = false;
            refLine = linesArr[0];
            // The loop stops once at most one character is left, which can only be the right pad.
            // White steps, and horizontal steps without a2, empty both strings at once.
            codingLine = linesArr[1];

        }while (codingLine.length() > 1);

        result = resultBuilder.toString();

        return result;
    }

    /**
     * 切り取りを行い次の領域を作成する
     *
     * @param positionMap 絶対パターン符号化の位置を格納しているマップ
     * @param refLineStr 参照行
     * @param codeLineStr 符号化行
     * @return　次の領域の文字列配列
     * @throws Exception 予期しない例外
     */
    private String[] cutRecord(final Map<String, Integer> positionMap, String refLineStr, String codeLineStr) throws Exception{

        // All five keys are always present because getPositionMap first fills them with NO_INDEX.
        int a1 = positionMap.get(ConvertNocompToG4.REF_A1_KEY);
        int a2 = positionMap.get(ConvertNocompToG4.REF_A2_KEY);
        int b2 = positionMap.get(ConvertNocompToG4.REF_B2_KEY);

        //G4の変換処理
        final Mode mode = this.checkPattern(positionMap);

        // a1の位置を基準で対象を切り替える
        switch (mode) {
            // checkPattern runs again here on the same map, so it gives the mode getG4String has
            // just coded, and the window moves to match the emitted code. Every vertical mode cuts
            // at a1, making the changing pixel the new a0.
            case Vertical_0:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_L1:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_L2:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_L3:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_R1:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_R2:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            case Vertical_R3:
                refLineStr = refLineStr.substring(a1);
                codeLineStr = codeLineStr.substring(a1);
                break;
            // In pass mode b2 lies before a1, so the window only moves up to b2 and a1 is located
            // again in the next step.
            case Pass:
                // b2の位置を基準に切り取る
                refLineStr = refLineStr.substring(b2);
                codeLineStr = codeLineStr.substring(b2);
                break;
            case Horizontal:
                // NO_INDEXの場合、横ランレングス内のラインが存在しないので行より大きいエラーになるので、最終行に指定する
                if(a2 == ConvertNocompToG4.NO_INDEX){
                    // Cutting at the full length leaves two empty strings, which ends the loop in
                    // createLineRecord.
                    refLineStr = refLineStr.substring(refLineStr.length());
                    codeLineStr = codeLineStr.substring(codeLineStr.length());
                }else{
                    // a2の位置を基準に切り取る
                    refLineStr = refLineStr.substring(a2);
                    codeLineStr = codeLineStr.substring(a2);
                }
                break;
            case White:
                // 対象範囲データが無くなったので、最後の行に設定する
                refLineStr = refLineStr.substring(refLineStr.length());
                codeLineStr = codeLineStr.substring(codeLineStr.length());
                break;
        }

        // Element 0 is the reference line and element 1 the coding line, the order
        // createLineRecord reads them in.
        return new String[]{refLineStr, codeLineStr};
    }

    /**
     * 圧縮モードの返還を行う
     *
     * @param positionMap 絶対パターン符号化の位置を格納しているマップ
     * @param codeLineStr 符号化行
     * @param isFirst 最初の位置かどうか
     * @return　圧縮変換結果コード
     * @throws Exception 予期しない例外
     */
    private String getG4String(final Map<String, Integer> positionMap,
                               final String codeLineStr,
                               final boolean isFirst) throws Exception {
        String result = "";

        final Mode mode = this.checkPattern(positionMap);

        // 縦
        // パス
        // 横
        switch (mode) {
            // Vertical codes depend only on the offset between a1 and b1. For example, a1 at 5 and
            // b1 at 7 gives Vertical_L2, which emits six bits.
            case Vertical_0:
                result = "1";
                break;
            case Vertical_L1:
                result = "010";
                break;
            case Vertical_L2:
                result = "000010";
                break;
            case Vertical_L3:
                result = "0000010";
                break;
            case Vertical_R1:
                result = "011";
                break;
            case Vertical_R2:
                result = "000011";
                break;
            case Vertical_R3:
                result = "0000011";
                break;
            case White:
                // 対象範囲の列が全て白色の場合
                result = "1";
                break;
            case Pass:
                result = "0001";
                break;
            case Horizontal:
                // Horizontal mode writes the prefix 001 followed by two run codes: first the run
                // in a0's colour, then the run in the opposite colour.
                int a0 = positionMap.get(ConvertNocompToG4.REF_A0_KEY);
                int a1 = positionMap.get(ConvertNocompToG4.REF_A1_KEY);
                int a2 = positionMap.get(ConvertNocompToG4.REF_A2_KEY);

                // a2のデータが無い場合はa0~a1の色 a1～aの反対色を結合する
                if(a2 == -1){
                    // A white start with no a2 arises only when the whole window is white and a1
                    // was filled in as its last index. Otherwise the trailing white pad would have
                    // supplied a2. For example, a first window of 12 white pixels gives a white
                    // run of 10 and a black run of 0.
                    if(codeLineStr.charAt(0) == this.whiteNum){
                        // 【_ _ _ _ _ _ _ _ _ _ _ a0 1 1 1 1 1 1 1 1 1】1 1 1
                        // 先頭の場合は両端に付加した白の分をマイナス2する
                        int wNum = codeLineStr.length();
                        if(isFirst){
                            wNum = wNum - 2;
                        }else{
                            wNum = wNum - 1;
                        }
                        result = "001" + this.getWhiteG4(wNum) +  this.getBlackG4(0);
                    }else{
                        // 【1 1 1 _ _ _ _ _ _ _ _ _ 1 a0 a1】~ _ _ _
                        String parta0_a1 = codeLineStr.substring(a0, a1);
                        String parta1_a = codeLineStr.substring(a1);
                        result = "001" + this.getBlackG4(parta0_a1.length()) + this.getWhiteG4(parta1_a.length() - 1);
                    }
                }else {
                    // 【_ _ _ _ _ _ _ _ _ _ _ _ _ a0 a1 _ _ _ _ _ a2】~ _ _ _
                    // 先頭の場合は左端に付加した白の分をマイナス1する
                    // a0～a1の色データ
                    String parta0_a1 = codeLineStr.substring(a0, a1);

                    // a1～a2の反対色データ
                    String parta1_a2 = codeLineStr.substring(a1, a2);

                    // Only a white first run can contain the left pad, because the first window
                    // always starts with it. For example, the first window "000011110000" gives
                    // a1=4 and a2=8, so 3 white and 4 black pixels are coded.
                    if(parta0_a1.charAt(0) == this.whiteNum){
                        int wNum = parta0_a1.length();
                        if(isFirst){
                            wNum = wNum - 1;
                        }
                        result = "001" + this.getWhiteG4(wNum) + this.getBlackG4(parta1_a2.length());
                    }else{
                        result = "001" + this.getBlackG4(parta0_a1.length()) + this.getWhiteG4(parta1_a2.length());
                    }
                }
                break;

            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * 絶対パターン符号化mode判定
     *
     * @param positionMap 絶対パターン符号化の位置を格納しているマップ
     * @return 絶対パターン判定結果mode
     */
    private Mode checkPattern(final Map<String, Integer> positionMap) throws Exception {

        // a0 is always 0 because each window starts at the current a0.
        int a0 = positionMap.get(ConvertNocompToG4.REF_A0_KEY);
        int a1 = positionMap.get(ConvertNocompToG4.REF_A1_KEY);
        int a2 = positionMap.get(ConvertNocompToG4.REF_A2_KEY);
        int b1 = positionMap.get(ConvertNocompToG4.REF_B1_KEY);
        int b2 = positionMap.get(ConvertNocompToG4.REF_B2_KEY);

        // All four positions are -1 when the coding window has no colour change and the reference
        // line offers no b1, so the rest of the line takes a single code.
        if (a0 ==0 && a1 == -1 && a2 == -1 && b1 == -1 && b2 == -1) {
            // 処理を行う前に終端の場合ストリームを終了する 残り文字列が白色のみの場合1
            return Mode.White;
        }
        // This test comes before the vertical and horizontal tests, so pass wins even when a1 and
        // b1 are close. An a1 of -1 can never pass it.
        if ( b2 != -1 && b2 < a1) {
            // パス b2がa1より手前にある場合
            return Mode.Pass;
        }
        // For example, a1=2 and b1=9 are 7 apart, which gives Horizontal.
        if (a1 != -1 && b1 != -1 && (b1 - a1 > 3 || a1 - b1 > 3)) {
            // 横 絶対値が3より大きい場合
            return  Mode.Horizontal;
        }
        // b1 - a1 <= 3 also holds for negative offsets; those match no case in the switch and fall
        // through to the right-hand test.
        if (a1 != -1 && b1 != -1 && (b1 - a1 <= 3)) {
            // 縦左
            int pos = b1 - a1;
            switch (pos){
                case 0:
                    return Mode.Vertical_0;
                case 1:
                    return Mode.Vertical_L1;
                case 2:
                    return Mode.Vertical_L2;
                case 3:
                    return Mode.Vertical_L3;
            }
        }
        // Here a1 lies at most 3 pixels right of b1.
        if (a1 != -1 && b1 != -1 && (a1 - b1 <= 3)) {
            // 縦右
            int pos = a1 - b1;
            switch (pos){
                case 0:
                    return Mode.Vertical_0;
                case 1:
                    return Mode.Vertical_R1;
                case 2:
                    return Mode.Vertical_R2;
                case 3:
                    return Mode.Vertical_R3;
            }
        }
        // Reached when a1 and a2 both exist but no b1 was found or filled in, as in a first row
        // coded against the all-white reference.
        if(a0 == 0 && a1 != -1 && a2 != -1 && b1 == -1 && b2 == -1) {
            // 横
            return  Mode.Horizontal;
        }
        // Any other combination aborts the whole conversion, and the exception propagates out of
        // convertG4.
        throw new Exception("パターン不一致");
    }

    /**
     * 絶対パターン符号化処理
     *
     * @param referenceLineStr 参照行
     * @param codeLineStr 符号化行
     * @return 絶対パターン符号化の位置情報
     */
    private Map<String, Integer> getPositionMap(final String referenceLineStr, final String codeLineStr){

        // Every key starts with a value, so callers can unbox all five without a missing entry.
        Map<String, Integer> indexMap = new HashMap<>();
        // 基準白始点位置kの文字列表現
        indexMap.put(ConvertNocompToG4.REF_A0_KEY, 0);
        // 変色点符号化位置a１の文字列表現
        indexMap.put(ConvertNocompToG4.REF_A1_KEY, ConvertNocompToG4.NO_INDEX);
        // 変色点符号化位置a２の文字列表現
        indexMap.put(ConvertNocompToG4.REF_A2_KEY, ConvertNocompToG4.NO_INDEX);
        // 基準変色点第一参照位置b１の文字列表現
        indexMap.put(ConvertNocompToG4.REF_B1_KEY, ConvertNocompToG4.NO_INDEX);
        // 基準変色点第二参照位置ｂ２の文字列表現
        indexMap.put(ConvertNocompToG4.REF_B2_KEY, ConvertNocompToG4.NO_INDEX);

        // a1 is the first pixel in the opposite colour to a0. When present it is at least 1,
        // because index 0 holds a0's colour.
        char  codeColor = codeLineStr.charAt(0);
        char codeSearchColor = this.whiteNum;
        if(codeColor == this.whiteNum){
            codeSearchColor = this.blackNum;
        }
        final int a1 = codeLineStr.indexOf(codeSearchColor, 0);
        indexMap.put(ConvertNocompToG4.REF_A1_KEY, a1);

        int a2 = -1;
        if(a1 != -1){
            // a1の位置よりひとつ前の順番が反転する
            char a2SearchColor = this.whiteNum == codeSearchColor ? this.blackNum : this.whiteNum;
            // a2 is the next return to a0's colour at or after a1. With white as '0', the coding
            // line "0011100" gives a1=2 and a2=5.
            a2 = codeLineStr.indexOf(a2SearchColor, a1);
            indexMap.put(ConvertNocompToG4.REF_A2_KEY, a2);
        }

        // refSearchColor always equals codeSearchColor, so b1 must be a change to the colour
        // opposite a0's.
        char refSearchColor = this.whiteNum;
        if(codeColor == this.whiteNum){
            refSearchColor = this.blackNum;
        }

        int b1 = -1;
        // 符号化行と参照行の初期色が同じ色か否か
        char refColor = referenceLineStr.charAt(0);
        // If the reference starts in a0's colour, b1 is its first pixel of the other colour.
        // Otherwise the leading run in the other colour is skipped first. With white as '0', the
        // reference "1100110" has its first '0' at 2, so b1 is the first '1' from index 2, which
        // is 4.
        if(codeColor == refColor){
            b1 = referenceLineStr.indexOf(refSearchColor, 0);
        }else{
            // a0の位置の色の逆ではない色データの位置を求める
            int codeColorB1Index = referenceLineStr.indexOf(codeColor, 0);

            // a0の位置の色と反対の色を抽出
            if(codeColorB1Index != -1){
                b1 = referenceLineStr.indexOf(refSearchColor, codeColorB1Index);
            }
        }

        indexMap.put(ConvertNocompToG4.REF_B1_KEY, b1);

        // b1の位置より前の色と異なるデータの位置がb2
        if(b1 != -1){
            // b1の位置よりひとつ前の順番が反転する
            char b2SearchColor = this.whiteNum == refSearchColor ? this.blackNum : this.whiteNum;

            // b2 is the next return to a0's colour at or after b1; in the example above b2 is 6.
            int b2 = referenceLineStr.indexOf(b2SearchColor, b1);
            indexMap.put(ConvertNocompToG4.REF_B2_KEY, b2);

        }

        // 左or右端にデータが存在し、対象色が存在しない場合、最終or基準領域の最終位置を設定する
        // 後のCutRecord処理で、次の検索が終端に到達したことを設定する
        int referenceEndIndex = referenceLineStr.length() - 1;
        // Both lines always have the same length, so referenceEndIndex and codeEndIndex are the
        // same index, the right pad.
        int codeEndIndex = codeLineStr.length() - 1;

       // These fallbacks test the local a1, a2 and b1 found above, not the updated map. When a1 or
       // a2 sits at the last index and no b1 exists, b1 becomes the last index so that
       // checkPattern can compare a1 with it.
       if((a1 == referenceEndIndex || a2 == codeEndIndex)  && b1 == -1){
           // 基準変色点第一参照位置b１の文字列表現
           indexMap.put(ConvertNocompToG4.REF_B1_KEY, referenceEndIndex);
       }
       // When a1 was found but neither a2 nor b1 was, b1 is likewise set to the last index.
       if(a1 != ConvertNocompToG4.NO_INDEX && a2 == ConvertNocompToG4.NO_INDEX && b1 == ConvertNocompToG4.NO_INDEX){
           indexMap.put(ConvertNocompToG4.REF_B1_KEY, referenceEndIndex);
       }
       // When the coding window has no change but the reference does, a1 becomes the last index.
       // checkPattern then compares it with b1 instead of reporting White.
       if(b1 != ConvertNocompToG4.NO_INDEX && a1 == ConvertNocompToG4.NO_INDEX){
           indexMap.put(ConvertNocompToG4.REF_A1_KEY, codeEndIndex);
       }

        return indexMap;
    }

    /**
     * 8bit単位からなるバイト配列から2進数の文字列を返します。
     *
     * @param bytes バイト配列
     * @return 2進数を表す文字列
     */
    private String toBinaryString(final byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so a negative byte does not
            // give a 32-bit string; for example, -1 becomes "11111111".
            String eightBitStr = Integer.toBinaryString(b & 0xff);

            // Left-pads to exactly eight characters, most significant bit first, so 5 becomes
            // "00000101".
            for (int i = 0, len = eightBitStr.length(); i < 8 - len; i++) {
                eightBitStr = "0" + eightBitStr;
            }

            sb.append(eightBitStr);
        }

        return sb.toString();
    }

    /**
     *
     * 連続数から2進変換コードを返却する
     *
     * @param runLength 連続数
     * @return 2進数を表す文字列
     *
     */
    private String getWhiteG4(final int runLength){
        String result = "";

        StringBuilder resultBuilder= new StringBuilder();
        // Callers pass non-negative lengths, and every such length maps to keys present in
        // whiteMap.
        int runLen = runLength;

        // 1728より大きい場合、Trを繰り返し付加
        if(runLen > 1728){

            // 圧縮文字の作成
            //③　1728画素より大きいランは、1728の倍数（Trドット）とmod1728（T0からT63ドットまで）か
            //　　らなり、一つ以上のTrドットとそれにつづくT0からT63ドットまで(付加画素を除く ）の白符号をつ
            //　　くる形で符号化する。
            int trCount = runLen / 1728;
            // For example, 2000 gives one 1728 code and a remainder of 272, which is then coded
            // like any shorter run (256 and 16).
            int lastLen = runLen % 1728;

            for(int i = 0;i < trCount;i++){
                // This literal is whiteMap's entry for 1728.
                resultBuilder.append("010011011");
            }
            runLen = lastLen;
        }

        // Exactly 64 is coded as the 64 entry followed by a string identical to whiteMap's entry
        // for 0.
        if(runLen == 64){
            // 残り数が64の場合
            resultBuilder.append(this.whiteMap.get(runLen));
            // 終端
            resultBuilder.append("00110101");

            return resultBuilder.toString();
        }else if (runLen < 64){
            // 終端
            resultBuilder.append(this.whiteMap.get(runLen));
        }else{
            // Above 64 the length splits into a multiple of 64 and a remainder. For example, 100
            // gives 64 and 36, and 1728 itself gives 1728 and 0. A remainder of 0 still gets its
            // own code.
            int tr = runLen / 64 * 64;
            int t = runLen % 64;
            if(t == 0){
                resultBuilder.append(this.whiteMap.get(tr));
                resultBuilder.append(this.whiteMap.get(0));
            }else{
                resultBuilder.append(this.whiteMap.get(tr));
                resultBuilder.append(this.whiteMap.get(t));
            }
        }

        result = resultBuilder.toString();
        return result;
    }

    /**
     *
     * 連続数から2進変換コードを返却する
     *
     * @param runLength 連続数
     * @return 2進数を表す文字列
     *
     */
    private String getBlackG4(final int runLength){
        String result = "";
        StringBuilder resultBuilder= new StringBuilder();

        // Same structure as getWhiteG4, using blackMap; runLength and runLen are equal until the
        // 1728 split.
        int runLen = runLength;
        // 1728より大きい場合、Trを繰り返し付加
        if(runLength > 1728){

            // 圧縮文字の作成
            //③　1728画素より大きいランは、1728の倍数（Trドット）とmod1728（T0からT63ドットまで）か
            //　　らなり、一つ以上のTrドットとそれにつづくT0からT63ドットまで(付加画素を除く ）の黒符号をつ
            //　　くる形で符号化する。
            int trCount = runLength / 1728;
            int lastLen = runLength % 1728;

            for(int i = 0;i < trCount;i++){
                resultBuilder.append(this.blackMap.get(1728));
            }
            runLen = lastLen;
        }

        // A run of exactly 64 is coded as the 64 entry plus the 0 entry. getG4String passes 0 here
        // to write an empty black run.
        if(runLen == 64){
            // 残り数が64の場合
            resultBuilder.append(this.blackMap.get(runLen));
            resultBuilder.append(this.blackMap.get(0));

            return resultBuilder.toString();
        }else if (runLen < 64){
            // 終端
            resultBuilder.append(this.blackMap.get(runLen));
        }else{
            // For example, 130 gives 128 and 2.
            int tr = runLen / 64 * 64;
            int t = runLen % 64;
            if(t == 0){
                resultBuilder.append(this.blackMap.get(tr));
                resultBuilder.append(this.blackMap.get(0));
            }else{
                resultBuilder.append(this.blackMap.get(tr));
                resultBuilder.append(this.blackMap.get(t));
            }
        }

        result = resultBuilder.toString();

        return result;
    }

    /**
     *
     * 圧縮マップを設定する
     *
     */
    private void setMap(){

        // Keys are run lengths 0 to 63 and every multiple of 64 up to 1728. Values are the code
        // bits as '0'/'1' strings, appended directly to the output bit string.
        this.whiteMap = new HashMap<>();
        this.whiteMap.put(0,"00110101");
        this.whiteMap.put(1,"000111");
        this.whiteMap.put(2,"0111");
        this.whiteMap.put(3,"1000");
        this.whiteMap.put(4,"1011");
        this.whiteMap.put(5,"1100");
        this.whiteMap.put(6,"1110");
        this.whiteMap.put(7,"1111");
        this.whiteMap.put(8,"10011");
        this.whiteMap.put(9,"10100");
        this.whiteMap.put(10,"00111");
        this.whiteMap.put(11,"01000");
        this.whiteMap.put(12,"001000");
        this.whiteMap.put(13,"000011");
        this.whiteMap.put(14,"110100");
        this.whiteMap.put(15,"110101");
        this.whiteMap.put(16,"101010");
        this.whiteMap.put(17,"101011");
        this.whiteMap.put(18,"0100111");
        this.whiteMap.put(19,"0001100");
        this.whiteMap.put(20,"0001000");
        this.whiteMap.put(21,"0010111");
        this.whiteMap.put(22,"0000011");
        this.whiteMap.put(23,"0000100");
        this.whiteMap.put(24,"0101000");
        this.whiteMap.put(25,"0101011");
        this.whiteMap.put(26,"0010011");
        this.whiteMap.put(27,"0100100");
        this.whiteMap.put(28,"0011000");
        this.whiteMap.put(29,"00000010");
        this.whiteMap.put(30,"00000011");
        this.whiteMap.put(31,"00011010");
        this.whiteMap.put(32,"00011011");
        this.whiteMap.put(33,"00010010");
        this.whiteMap.put(34,"00010011");
        this.whiteMap.put(35,"00010100");
        this.whiteMap.put(36,"00010101");
        this.whiteMap.put(37,"00010110");
        this.whiteMap.put(38,"00010111");
        this.whiteMap.put(39,"00101000");
        this.whiteMap.put(40,"00101001");
        this.whiteMap.put(41,"00101010");
        this.whiteMap.put(42,"00101011");
        this.whiteMap.put(43,"00101100");
        this.whiteMap.put(44,"00101101");
        this.whiteMap.put(45,"00000100");
        this.whiteMap.put(46,"00000101");
        this.whiteMap.put(47,"00001010");
        this.whiteMap.put(48,"00001011");
        this.whiteMap.put(49,"01010010");
        this.whiteMap.put(50,"01010011");
        this.whiteMap.put(51,"01010100");
        this.whiteMap.put(52,"01010101");
        this.whiteMap.put(53,"00100100");
        this.whiteMap.put(54,"00100101");
        this.whiteMap.put(55,"01011000");
        this.whiteMap.put(56,"01011001");
        this.whiteMap.put(57,"01011010");
        this.whiteMap.put(58,"01011011");
        this.whiteMap.put(59,"01001010");
        this.whiteMap.put(60,"01001011");
        this.whiteMap.put(61,"00110010");
        this.whiteMap.put(62,"00110011");
        this.whiteMap.put(63,"00110100");
        this.whiteMap.put(64,"11011");
        this.whiteMap.put(128,"10010");
        this.whiteMap.put(192,"010111");
        this.whiteMap.put(256,"0110111");
        this.whiteMap.put(320,"00110110");
        this.whiteMap.put(384,"00110111");
        this.whiteMap.put(448,"01100100");
        this.whiteMap.put(512,"01100101");
        this.whiteMap.put(576,"01101000");
        this.whiteMap.put(640,"01100111");
        this.whiteMap.put(704,"011001100");
        this.whiteMap.put(768,"011001101");
        this.whiteMap.put(832,"011010010");
        this.whiteMap.put(896,"011010011");
        this.whiteMap.put(960,"011010100");
        this.whiteMap.put(1024,"011010101");
        this.whiteMap.put(1088,"011010110");
        this.whiteMap.put(1152,"011010111");
        this.whiteMap.put(1216,"011011000");
        this.whiteMap.put(1280,"011011001");
        this.whiteMap.put(1344,"011011010");
        this.whiteMap.put(1408,"011011011");
        this.whiteMap.put(1472,"010011000");
        this.whiteMap.put(1536,"010011001");
        this.whiteMap.put(1600,"010011010");
        this.whiteMap.put(1664,"011000");
        this.whiteMap.put(1728,"010011011");

        // Same set of keys as whiteMap, holding the black-run codes.
        this.blackMap = new HashMap<>();
        this.blackMap.put(0,"0000110111");
        this.blackMap.put(1,"010");
        this.blackMap.put(2,"11");
        this.blackMap.put(3,"10");
        this.blackMap.put(4,"011");
        this.blackMap.put(5,"0011");
        this.blackMap.put(6,"0010");
        this.blackMap.put(7,"00011");
        this.blackMap.put(8,"000101");
        this.blackMap.put(9,"000100");
        this.blackMap.put(10,"0000100");
        this.blackMap.put(11,"0000101");
        this.blackMap.put(12,"0000111");
        this.blackMap.put(13,"00000100");
        this.blackMap.put(14,"00000111");
        this.blackMap.put(15,"000011000");
        this.blackMap.put(16,"0000010111");
        this.blackMap.put(17,"0000011000");
        this.blackMap.put(18,"0000001000");
        this.blackMap.put(19,"00001100111");
        this.blackMap.put(20,"00001101000");
        this.blackMap.put(21,"00001101100");
        this.blackMap.put(22,"00000110111");
        this.blackMap.put(23,"00000101000");
        this.blackMap.put(24,"00000010111");
        this.blackMap.put(25,"00000011000");
        this.blackMap.put(26,"000011001010");
        this.blackMap.put(27,"000011001011");
        this.blackMap.put(28,"000011001100");
        this.blackMap.put(29,"000011001101");
        this.blackMap.put(30,"000001101000");
        this.blackMap.put(31,"000001101001");
        this.blackMap.put(32,"000001101010");
        this.blackMap.put(33,"000001101011");
        this.blackMap.put(34,"000011010010");
        this.blackMap.put(35,"000011010011");
        this.blackMap.put(36,"000011010100");
        this.blackMap.put(37,"000011010101");
        this.blackMap.put(38,"000011010110");
        this.blackMap.put(39,"000011010111");
        this.blackMap.put(40,"000001101100");
        this.blackMap.put(41,"000001101101");
        this.blackMap.put(42,"000011011010");
        this.blackMap.put(43,"000011011011");
        this.blackMap.put(44,"000001010100");
        this.blackMap.put(45,"000001010101");
        this.blackMap.put(46,"000001010110");
        this.blackMap.put(47,"000001010111");
        this.blackMap.put(48,"000001100100");
        this.blackMap.put(49,"000001100101");
        this.blackMap.put(50,"000001010010");
        this.blackMap.put(51,"000001010011");
        this.blackMap.put(52,"000000100100");
        this.blackMap.put(53,"000000110111");
        this.blackMap.put(54,"000000111000");
        this.blackMap.put(55,"000000100111");
        this.blackMap.put(56,"000000101000");
        this.blackMap.put(57,"000001011000");
        this.blackMap.put(58,"000001011001");
        this.blackMap.put(59,"000000101011");
        this.blackMap.put(60,"000000101100");
        this.blackMap.put(61,"000001011010");
        this.blackMap.put(62,"000001100110");
        this.blackMap.put(63,"000001100111");
        this.blackMap.put(64,"0000001111");
        this.blackMap.put(128,"000011001000");
        this.blackMap.put(192,"000011001001");
        this.blackMap.put(256,"000001011011");
        this.blackMap.put(320,"000000110011");
        this.blackMap.put(384,"000000110100");
        this.blackMap.put(448,"000000110101");
        this.blackMap.put(512,"0000001101100");
        this.blackMap.put(576,"0000001101101");
        this.blackMap.put(640,"0000001001010");
        this.blackMap.put(704,"0000001001011");
        this.blackMap.put(768,"0000001001100");
        this.blackMap.put(832,"0000001001101");
        this.blackMap.put(896,"0000001110010");
        this.blackMap.put(960,"0000001110011");
        this.blackMap.put(1024,"0000001110100");
        this.blackMap.put(1088,"0000001110101");
        this.blackMap.put(1152,"0000001110110");
        this.blackMap.put(1216,"0000001110111");
        this.blackMap.put(1280,"0000001010010");
        this.blackMap.put(1344,"0000001010011");
        this.blackMap.put(1408,"0000001010100");
        this.blackMap.put(1472,"0000001010101");
        this.blackMap.put(1536,"0000001011010");
        this.blackMap.put(1600,"0000001011011");
        this.blackMap.put(1664,"0000001100100");
        this.blackMap.put(1728,"0000001100101");
    }

    /**
     *
     * ファイルを読み込みバイト配列で返す
     *
     * @param path 読み込み対象パス
     * @return 読み込んだバイト配列
     *
     */
    private byte[] readFileToByte(String path) throws IOException{
        // Reads one byte per call. read returns -1 at end of file, which ends the loop, and each
        // write copies the single byte just read.
        byte[] bufs = new byte[1];

        // FileInputStreamオブジェクトの生成
        FileInputStream fin = new FileInputStream(path);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while(( fin.read(bufs) ) > 0){
            bos.write(bufs);
        }

        // ByteArrayOutputStreamのclose
        bos.close();
        // FileInputStreamのclose
        fin.close();

        // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still returns
        // every byte read.
        return bos.toByteArray();
    }

    /**
     *
     * バイト配列をファイルに書き込む
     *
     * @param path 書き込対象パス
     * @param bytes 書き込みデータ
     *
     */
    private void writeFileFromByteArray(String path, byte[] bytes)  throws IOException  {

        // Opening creates the file or truncates an existing one. The finally block closes it on
        // both paths, and a write failure is printed and then rethrown.
        FileOutputStream hFile = new FileOutputStream(path);
        try {
            hFile.write(bytes);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            hFile.close();
        }
    }

    /**
     * 2進数を表す文字列からバイト配列を作成します。
     *
     * @param s 2進数を表す文字列
     * @return バイト配列
     */
    private byte[] toG4ByteArray(String s) {

        // 文字列をバイト配列にする
        byte[] d = s.getBytes();

        // Each '0' or '1' character of s became one character-code byte. cnt counts how many of
        // those bytes the current 8-byte chunk holds.
        int cnt = 0;

        List<String> ws = new ArrayList<String>();
        byte[] buf = new byte[8];

        for (int i = 0; i < d.length; i++) {

            // At each multiple of eight after the first, the full chunk is stored and a new chunk
            // starts with the current byte.
            if (i % 8 == 0 && i != 0) {
                ws.add(new String(buf));
                buf = new byte[8];
                buf[0] = d[i];
                cnt = 1;
            } else {
                buf[cnt] = d[i];
                cnt++;
            }
        }

        // The last chunk is stored even when only partly filled; its unused slots remain zero
        // bytes.
        if (cnt != 0) {
            ws.add(new String(buf));
        }

        // バイト配列に変換（8桁に満たない場合は末尾を0で埋める）
        byte[] ret = new byte[ws.size()];

        for (int i = 0; i < ws.size(); i++) {
            // trim removes the zero characters left in a partial chunk, and '0' digits are then
            // appended back to eight; for example, "101" becomes "10100000", which is 160.
            String wsii = ws.get(i).trim();
            for(int h = 0, len = wsii.length(); h < 8 - len; h++){
                wsii = wsii +"0";
            }

            // parseInt gives a value from 0 to 255, and the cast keeps the low eight bits, so 160
            // is stored as -96 with the same bit pattern.
            ret[i] = (byte) Integer.parseInt(wsii.trim(), 2);
        }

        return ret;
    }
}
